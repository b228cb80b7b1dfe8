/*
 * Runs a foreground service that shows a draggable overlay window. Unless the shared store reports
 * the time quota as expired, it also starts a live translation client whose incoming text keeps
 * the window visible. onCreate creates the notification channel, builds the overlay and calls
 * startForeground, then starts a main-thread timer that adds the elapsed minutes to the shared
 * used-time counter every two minutes. A second main-thread handler slides the window mostly off
 * the left edge after three seconds without touches or text. A touch or incoming text puts it back
 * at originalX/originalY, which dragging keeps current. onDestroy closes the client, removes the
 * window and cancels both timers.
 */
package org.vosk.demo.service;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import org.vosk.demo.MainActivity;
import org.vosk.demo.R;
import org.vosk.demo.utils.GlobalDataStore;

public class SpeechToTranslateService extends Service implements
        LiveTranslateClient.OnTextReceivedListener {
    private static final int NOTIFICATION_ID = 123;
    private static final String CHANNEL_ID = "SpeechFloatingChannel";

    private WindowManager windowManager;
    private View floatingView;
    private TextView contentText;
    private LiveTranslateClient liveTranslateClient;
    private static final long AUTO_HIDE_DELAY = 3000; // 3秒无操作自动隐藏
    private Handler autoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted through autoHideHandler by resetAutoHideTimer, so it runs on the main thread and can
     * move the window directly.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideFloatingWindow();
        }
    };
    /**
     * Read and cleared by the touch handler and onTextReceived, which restore the window only
     * while this is set.
     */
    private boolean isHidden = false;

    private TextView resultText;

    private WindowManager.LayoutParams params;
    /**
     * The last position the user chose. hideFloatingWindow changes only params.x, so these are
     * what showFloatingWindowFull moves back to.
     */
    private int originalX, originalY;
    private float initialDistance;
    private int initialWidth;
    private int initialHeight;

    /**
     * Drives the used-time task. onDestroy removes mTask from it and then nulls it.
     */
    private Handler mHandler;
    private Runnable mTask;
    /**
     * Start of the period not yet added to the used-time counter. calculateUsedTime resets it
     * after each addition.
     */
    private long startTime;
    private long endTime;
    private static final long INTERVAL = 1000 * 120; // 2分钟

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        // The channel must exist before showFloatingWindow, which calls startForeground with a
        // notification on CHANNEL_ID. contentText is also assigned there before the expired branch
        // below uses it.
        super.onCreate();
        createNotificationChannel();
        showFloatingWindow();

        // Starts the used-time task before the quota check, so it runs even when recognition is
        // skipped.
        initCalculateUsedTime();

        // 确保有录音权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only logs. The code below still goes on to start recognition without the permission.
            Log.e("SpeechToTranslateService", "没有录音权限，请在MainActivity中请求权限");
        }
        // KeyFetchScheduler writes the expired flag into the shared store from the server reply.
        if (!GlobalDataStore.getInstance().isExpired()) {
            startRecognition();
        } else {
            // No client is created on this path, so liveTranslateClient stays null, which
            // stopRecognition allows for.
            contentText.setText("时长用完，\n请先看个广告获取时长");
        }
    }

    /**
     * The first run fires one INTERVAL after onCreate, not at once. Each run re-posts itself, so
     * the task repeats until onDestroy removes it.
     */
    private void initCalculateUsedTime() {
        startTime = System.currentTimeMillis();
        mHandler = new Handler(Looper.getMainLooper());
        mTask = new Runnable() {
            @Override
            public void run() {
                calculateUsedTime();
                mHandler.postDelayed(this, INTERVAL); // 每2分钟执行一次
            }
        };
        mHandler.postDelayed(mTask, INTERVAL); // 启动定时任务
    }

    /**
     * Turns the time since startTime into whole minutes by integer division, adds them to the
     * stored total and starts a new period. For a 120000 ms period, seconds is 120 and minute is
     * 2, so a stored 5 becomes 7.
     */
    private void calculateUsedTime() {
        endTime = System.currentTimeMillis();
        long seconds = (endTime - startTime) / 1000; // 实际使用时长（秒）
        long minute = seconds / 60; // 实际使用时长（分钟）
        long currentTime = GlobalDataStore.getInstance().getUsedTime();
        GlobalDataStore.getInstance().setUsedTime(currentTime + minute);
        startTime = System.currentTimeMillis();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW lets the ongoing notification appear without sound. Creating a channel
        // with an existing id again does not fail.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "Speech Floating Service",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Inflated with a null parent because the overlay is attached straight to the
        // WindowManager, not to a view hierarchy.
        floatingView = LayoutInflater.from(this).inflate(R.layout.speech_to_translate_window, null);
        // 设置窗口参数
        params = new WindowManager.LayoutParams(
                800, // 初始宽度
                400,  // 初始高度
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                // Without FLAG_LAYOUT_NO_LIMITS the system keeps the window on screen, and hiding
                // could not slide it aside.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.LEFT; // 左上角对齐
        params.x = 100; // 设置初始位置
        params.y = 100;
        // Seeds the restore position, so a hide and show before any drag returns the window to
        // 100,100.
        originalX = params.x;
        originalY = params.y;
        windowManager.addView(floatingView, params);

        // 获取界面组件
        contentText = floatingView.findViewById(R.id.text_content);
        Button closeBtn = floatingView.findViewById(R.id.close_btn);

        // stopSelf leads to onDestroy, which closes the client and removes this window.
        closeBtn.setOnClickListener(v -> stopSelf());

        // DOWN records the start point and cancels hiding. MOVE drags once the finger passes 5 px
        // on either axis. UP or CANCEL toggles the close button on a tap and restarts the hide
        // timer.
        floatingView.findViewById(R.id.float_layout).setOnTouchListener(new View.OnTouchListener() {
            private float initialTouchX, initialTouchY;
            private int initialX, initialY;
            private boolean isMoving = false;
            private boolean isClick = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Both flags are reset on every new gesture, so the state of one drag
                        // never carries into the next tap.
                        isMoving = false;
                        isClick = true;
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        
                        // 取消自动隐藏
                        autoHideHandler.removeCallbacks(autoHideRunnable);
                        
                        if (isHidden) {
                            // 如果当前是隐藏状态，则显示出来
                            showFloatingWindowFull();
                            isHidden = false;
                            // A drag starts from the restored position, not the hidden one.
                            initialX = params.x;
                        }
                        // Returning true claims the gesture, so the MOVE and UP events that follow
                        // reach this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used, so the offsets stay correct while the
                        // window itself moves under the finger.
                        int dx = (int) (event.getRawX() - initialTouchX);
                        int dy = (int) (event.getRawY() - initialTouchY);
                        // For example, a jitter of 3 px right and 4 px down stays a tap, while 6
                        // px right starts a drag and ends the tap for the rest of the gesture.
                        if (!isMoving && (Math.abs(dx) > 5 || Math.abs(dy) > 5)) { // 移动阈值
                            isMoving = true;
                            isClick = false;
                        }
                        if (isMoving) {
                            params.x = initialX + dx;
                            params.y = initialY + dy;
                            // update original pos
                            originalX = params.x;
                            originalY = params.y;
                            windowManager.updateViewLayout(floatingView, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The two flags always flip together at the threshold, so this is true
                        // exactly when no drag started.
                        if (isClick && !isMoving) {
                            // 切换关闭按钮显示状态，带动画效果
                            if (closeBtn.getVisibility() == View.VISIBLE) {
                                closeBtn.setVisibility(View.GONE);
                            } else {
                                showCloseButtonWithAnimation(closeBtn);
                            }
                        }
                        
                        // 重置自动隐藏计时器
                        resetAutoHideTimer();
                        
                        return true;
                }
                // Other actions, such as an extra pointer, are left unhandled.
                return false;
            }
        });
        
        // 启动自动隐藏计时器
        resetAutoHideTimer();

        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Removing the old callback first keeps at most one hide pending, so each touch or text pushes
     * the deadline to three seconds after the latest one.
     */
    private void resetAutoHideTimer() {
        // 移除之前的计时器
        autoHideHandler.removeCallbacks(autoHideRunnable);
        // 重新设置计时器
        autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
    }
    
    /**
     * The null checks make a late hide after onDestroy do nothing. With the 800 px width, x
     * becomes -750 and only the right 50 px stay on screen. y is left unchanged.
     */
    private void hideFloatingWindow() {
        if (floatingView != null && windowManager != null) {
            // 将窗口移到屏幕边缘，只显示一小部分
            params.x = -params.width + 50;
            windowManager.updateViewLayout(floatingView, params);
            isHidden = true;
        }
    }
    
    /**
     * Restores both coordinates but leaves isHidden alone; each caller clears it itself.
     */
    private void showFloatingWindowFull() {
        if (floatingView != null && windowManager != null) {
            // 恢复到原始位置
            params.x = originalX;
            params.y = originalY;
            windowManager.updateViewLayout(floatingView, params);
        }
    }
    
    /**
     * Presetting alpha and scale to zero lets the 300 ms set grow and fade the button in from
     * nothing. All three animators run together on one interpolator.
     */
    private void showCloseButtonWithAnimation(View closeBtn) {
        // 显示关闭按钮
        closeBtn.setVisibility(View.VISIBLE);
        
        // 创建动画效果
        closeBtn.setAlpha(0f);
        closeBtn.setScaleX(0f);
        closeBtn.setScaleY(0f);
        
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(closeBtn, View.ALPHA, 0f, 1f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(closeBtn, View.SCALE_X, 0f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(closeBtn, View.SCALE_Y, 0f, 1f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Tapping the notification opens MainActivity. FLAG_IMMUTABLE keeps the receiver of the
     * PendingIntent from altering the intent.
     */
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("同声传译服务运行中")
                .setContentText("点击返回应用")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void startRecognition() {
        String token = GlobalDataStore.getInstance().getToken() + "ae476";
        Log.d("SpeechToTranslateService", "开始初始化LiveTranslateClient");
        liveTranslateClient = new LiveTranslateClient(
                token,
                "zh",
                "Cherry",
                true
        );
        // 设置上下文
        liveTranslateClient.setContext(this);
        // 设置文本接收监听器
        liveTranslateClient.setOnTextReceivedListener(this);
        
        // A failed connect is logged and shown in the window. The window and the foreground
        // service stay up.
        try {
            // 连接到服务
            Log.d("SpeechToTranslateService", "尝试连接到实时翻译服务");
            liveTranslateClient.connect();
        } catch (Exception e) {
            Log.e("SpeechToTranslateService", "启动识别失败", e);
            contentText.setText("启动识别失败");
        }
    }


    /**
     * The null check is needed because the client is created only when the quota was not expired
     * in onCreate.
     */
    private void stopRecognition() {
        if (liveTranslateClient != null) {
            liveTranslateClient.close();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecognition();
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            // Text still in flight from the closing socket restarts the hide timer; it must find no window.
            floatingView = null;
        }
        mHandler.removeCallbacks(mTask);
        mHandler = null;
        // Cancels any pending hide. A hide queued later by late text still finds floatingView null
        // and does nothing.
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    /**
     * The text itself is not used here. Each arrival only postpones the auto-hide and brings a
     * hidden window back.
     */
    @Override
    public void onTextReceived(String text) {
        // Text arrives on the socket's thread; the window may only be moved on the main thread.
        autoHideHandler.post(() -> {
        // 重置自动隐藏计时器
        resetAutoHideTimer();
        
        // 如果窗口被隐藏，则显示它
        if (isHidden) {
            showFloatingWindowFull();
            isHidden = false;
        }
        });
    }
}
