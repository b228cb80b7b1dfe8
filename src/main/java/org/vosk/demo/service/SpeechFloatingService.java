/*
 * Runs a foreground Android service that shows a draggable, pinch-resizable overlay and fills it
 * with text from a SaucWebSocketDemo recognizer. onCreate registers the notification channel, adds
 * the overlay and enters the foreground. It then creates the recognizer with this service as its
 * listener and starts a main-thread task that adds elapsed minutes to GlobalDataStore every two
 * minutes. The recognizer callbacks post their text changes to the overlay view, so the changes
 * run on its UI thread. onDestroy, also reached through the close button's stopSelf, stops the
 * recognizer, removes the overlay and cancels the timer.
 */
package org.vosk.demo.service;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import org.vosk.demo.MainActivity;
import org.vosk.demo.R;
import org.vosk.demo.utils.GlobalDataStore;

public class SpeechFloatingService extends Service implements SaucWebSocketDemo.RecognitionListener {
    private static final String CHANNEL_ID = "SpeechFloatingChannel";
    private static final int NOTIFICATION_ID = 123;
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams params;
    private TextView resultText;
    private TextView engText;

    private SaucWebSocketDemo saucWebSocketDemo;

    /**
     * Pinch state shared by the touch listener's cases: it is set when a second finger lands and
     * read on each two-finger move, and an initialDistance of 0 means no pinch is in progress.
     */
    private float initialDistance;
    private int initialWidth;
    private int initialHeight;

    private Handler mHandler;
    private Runnable mTask;
    private long startTime;
    private long endTime;
    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000), the period of the usage-time task.
     */
    private static final long INTERVAL = 2 * 60 * 1000;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before showFloatingWindow calls startForeground with a
        // notification on CHANNEL_ID.
        createNotificationChannel();
        showFloatingWindow();
        startRecognition();
        initCalculateUsedTime();
    }

    /**
     * Records the start instant and schedules mTask on the main looper; mTask re-posts itself
     * after every run, so it keeps firing every INTERVAL until onDestroy removes it.
     */
    private void initCalculateUsedTime(){
        startTime = System.currentTimeMillis();
        mHandler = new Handler(Looper.getMainLooper());
        mTask = new Runnable() {
            @Override
            public void run() {
                calculateUsedTime();
                mHandler.postDelayed(this,INTERVAL); //重新投递以周期性累计使用时长
            }
        };
        mHandler.postDelayed(mTask,INTERVAL);
    }


    /**
     * Adds the whole minutes elapsed since startTime to the stored total, then restarts the count
     * from now. Integer division drops the remainder: 179000 ms gives 179 s and 2 minutes, and the
     * extra 59 s are not carried into the next period.
     */
    private void calculateUsedTime(){
        endTime = System.currentTimeMillis();
        long time = (endTime - startTime)/1000/60;
        GlobalDataStore.getInstance().setUsedTime(GlobalDataStore.getInstance().getUsedTime()+time);
        startTime = System.currentTimeMillis();
    }

    /**
     * Creating a channel whose id already exists performs no operation, so this can run on every
     * onCreate.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Speech Floating Service",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingWindow() {
        // The overlay is added at 1000 × 600 px as TYPE_APPLICATION_OVERLAY, drawn above other
        // apps, and FLAG_NOT_FOCUSABLE leaves key input to the windows beneath.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 加载悬浮窗布局
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);

        // 设置悬浮窗参数
        params = new WindowManager.LayoutParams(
                1000,  // 根据实际调整宽度
                600, // 根据实际调整高度
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // With this gravity, x counts from the left edge and y from the vertical center, so y =
        // 100 places the window 100 px below center; dragging changes these same offsets.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;  // 左对齐居中
        params.x = 0;
        params.y = 100;

        windowManager.addView(floatingView, params);

        engText = floatingView.findViewById(R.id.text_english);
        resultText = floatingView.findViewById(R.id.text_chinese);

        Button btnClose = floatingView.findViewById(R.id.close_btn);
        btnClose.setOnClickListener(v -> {
            stopSelf();
        });

        // Tapping the English text toggles the close button: hiding is immediate, while showing
        // runs the fade-and-grow animation.
        engText.setOnClickListener(v->{
            if(btnClose.getVisibility()==View.VISIBLE){
                btnClose.setVisibility(View.GONE);
            }else{
                showCloseButtonWithAnimation(btnClose);
            }
        });

        // 设置触摸监听器以支持两指放缩
        View floatingLayout = floatingView.findViewById(R.id.float_layout);
        floatingLayout.setOnTouchListener(new View.OnTouchListener() {
            private float initialTouchX;
            private float initialTouchY;
            private int initialX;
            private int initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    // Consuming ACTION_DOWN lets the view receive the following MOVE and POINTER
                    // events, and the window and finger positions saved here are the base for
                    // dragging.
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 单指拖动
                        if (event.getPointerCount() == 1) {
                            // Raw screen coordinates are used because the view itself moves. For
                            // example, a press at raw (500, 300) with params at (0, 100), followed
                            // by a move to (560, 280), sets params to (60, 80).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(floatingView, params);
                            return true;
                        }
                        // 两指缩放
                        else if (event.getPointerCount() == 2) {
                            float x1 = event.getX(0);
                            float y1 = event.getY(0);
                            float x2 = event.getX(1);
                            float y2 = event.getY(1);
                            // Distance between the two fingers in view coordinates, compared with
                            // the distance saved when the second finger went down.
                            float currentDistance = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));

                            // Guards the division below, and skips moves made before a second
                            // finger's down was recorded or after one finger has lifted.
                            if (initialDistance > 0) {
                                float scale = currentDistance / initialDistance;
                                // Example: a 1000 × 600 view whose fingers spread from 200 to 300
                                // px gives scale 1.5 and 1500 × 900, which clamps to 1500 × 600;
                                // width stays within 600–2000 and height within 200–600.
                                int newWidth = (int) (initialWidth * scale);
                                int newHeight = (int) (initialHeight * scale);

                                // 限制最小和最大尺寸
                                newWidth = Math.max(600, Math.min(newWidth, 2000));
                                newHeight = Math.max(200, Math.min(newHeight, 600));

                                params.width = newWidth;
                                params.height = newHeight;
                                windowManager.updateViewLayout(floatingView, params);
                            }
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // 第二个手指按下时记录初始状态
                        if (event.getPointerCount() == 2) {
                            float x1 = event.getX(0);
                            float y1 = event.getY(0);
                            float x2 = event.getX(1);
                            float y2 = event.getY(1);
                            initialDistance = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
                            // The base size comes from the laid-out view rather than params, so
                            // scaling starts from what is on screen.
                            initialWidth = floatingView.getWidth();
                            initialHeight = floatingView.getHeight();
                        }
                        return true;

                    case MotionEvent.ACTION_POINTER_UP:
                        // 有一个手指抬起时结束缩放
                        if (event.getPointerCount() == 2) {
                            // The pointer count still includes the finger being lifted, so 2 means
                            // the gesture is dropping to one finger, and zeroing the distance ends
                            // scaling.
                            initialDistance = 0;
                        }
                        break;
                }
                return false;
            }
        });

        // 启动前台服务
        startForeground(NOTIFICATION_ID, createNotification());
    }

    /**
     * Resets alpha and scale to 0 before showing, so the button fades and grows in from nothing
     * over 300 ms each time, with all three animations running together.
     */
    private void showCloseButtonWithAnimation(View view){
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setScaleX(0f);
        view.setScaleY(0f);

        // 创建透明度动画
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        // 创建缩放动画
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f);

        // 创建动画集
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        // 开始动画
        animatorSet.start();
    }

    private Notification createNotification() {
        // 创建打开主界面的 PendingIntent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE keeps the wrapped intent
        // from being filled in by the sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("语音翻译服务运行中")
                .setContentText("点击返回应用")
                .setSmallIcon(R.drawable.ic_notification)  // 确保这个图标存在
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * A SecurityException from startAudioRecording is only logged, which leaves the overlay up
     * with no text arriving.
     */
    private void startRecognition() {
        saucWebSocketDemo = new SaucWebSocketDemo();
        saucWebSocketDemo.setRecognitionListener(this);

        saucWebSocketDemo.initializeWebSocket();
        try {
            saucWebSocketDemo.startAudioRecording();
        } catch (SecurityException e) {
            Log.e("SpeechService", "Start recognition failed", e);
        }
    }

    private void stopRecognition() {
        if (saucWebSocketDemo != null) {
            saucWebSocketDemo.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the recognizer before removing the overlay that its callbacks post to.
        stopRecognition();
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }

        mHandler.removeCallbacks(mTask);
        mHandler = null;
    }

    @Override
    public void onResult(String engl, String chin) {
        // Each result replaces the whole text rather than appending. The scroll offset is the
        // bottom of the last line minus the view height: 10 lines of 50 px in a 300 px view scroll
        // to 200, and short text stays at 0.
        floatingView.post(() -> {
            // 设置文本内容并滚动到底部
            engText.setText(engl + "\n");
            int engScroll = engText.getLayout().getLineTop(engText.getLineCount()) - engText.getHeight();
            engText.scrollTo(0, Math.max(engScroll, 0));

            resultText.setText(chin + "\n");
            int resultScroll = resultText.getLayout().getLineTop(resultText.getLineCount()) - resultText.getHeight();
            resultText.scrollTo(0, Math.max(resultScroll, 0));
        });
    }

    @Override
    public void onError(String error) {
        floatingView.post(() -> {
            // Errors and final results are appended to the Chinese view, so the next onResult,
            // which uses setText, replaces them.
            resultText.append("识别错误: " + error + "\n");
        });
    }

    @Override
    public void onFinalResult(String result) {
        floatingView.post(() -> {
            resultText.append("识别完成: " + result + "\n");
        });
    }
}
