/*
 * Shows a draggable, resizable overlay from onCreate and starts recognition from onStartCommand.
 * There, the consent result Intent in the "projection_data" extra becomes a MediaProjection that
 * is handed to a new SaucWebSocketDemo. On Android S and later the service enters the foreground
 * with the media-projection type. Each onResult goes through showResult, which trims the Chinese
 * text at its punctuation and animates both views toward their last line; errors and final results
 * are dropped. A two-minute main-thread task adds used minutes to GlobalDataStore until onDestroy
 * tears down recognition, the projection, the overlay and the task.
 */
package org.vosk.demo.service;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.List;

import org.vosk.demo.MainActivity;
import org.vosk.demo.R;
import org.vosk.demo.utils.GlobalDataStore;

public class SpeechInnerAudioFloatingService extends Service implements SaucWebSocketDemo.RecognitionListener {
    private static final String CHANNEL_ID = "SpeechFloatingChannel";
    private static final int NOTIFICATION_ID = 123;
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams params;
    private TextView resultText;
    private TextView engText;

    private SaucWebSocketDemo saucWebSocketDemo;

    /**
     * Built in onStartCommand from the consent result; it stays null if no start command carried
     * "projection_data", and it is stopped in onDestroy.
     */
    private MediaProjection mediaProjection;

    private Handler mHandler;

    private Runnable mTask;
    private long startTime;
    private long endTime;

    /**
     * 120000 ms, the period of the usage-time task.
     */
    private static final long INTERVAL = 2 * 60 * 1000;

    private int initialWidth;
    private int initialHeight;
    /**
     * Finger positions saved when the second finger lands; two-finger moves resize by how far the
     * fingers have travelled from these points.
     */
    private float initialX1, initialY1, initialX2, initialY2; // 初始触摸点坐标


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * onCreate runs before onStartCommand, so the overlay is up and the service is already in the
     * foreground before the projection is obtained, which recent Android versions require before
     * getMediaProjection.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        showFloatingWindow();
        initCalculateUsedTime();
    }

    /**
     * Re-posting inside run keeps mTask firing every INTERVAL on the main looper until onDestroy
     * removes it.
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
     * The projection is handed over before initializeWebSocket and startAudioRecording run, and it
     * is passed as is, null included, when no consent data arrived.
     */
    private void initWebSocket(){
        saucWebSocketDemo = new SaucWebSocketDemo();
        saucWebSocketDemo.setRecognitionListener(this);
        saucWebSocketDemo.setMediaProjection(mediaProjection);
        saucWebSocketDemo.initializeWebSocket();
        saucWebSocketDemo.startAudioRecording();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start Intent without the extra leaves mediaProjection as an earlier command set it, or
        // null.
        if (intent != null && intent.hasExtra("projection_data")) {
            Intent data = intent.getParcelableExtra("projection_data");
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Activity.RESULT_OK is passed with the data because getMediaProjection takes the
            // result code and Intent returned by the consent screen.
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
        }
        startRecognition();
        // Not sticky: a service the system recreates would get a null intent and no projection,
        // and the consent can't be given again without the user.
        return START_NOT_STICKY;
    }

    private void startRecognition() {
        // A second start command replaces the running socket and recorder, so those stop first.
        stopRecognition();
        initWebSocket();
    }

    /**
     * Recreating an existing channel id performs no operation.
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

    /**
     * Starts from alpha and scale 0 and runs the fade and the grow together over 300 ms.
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

    private void showFloatingWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // 加载悬浮窗布局
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window_inner, null);

        // 设置悬浮窗参数
        params = new WindowManager.LayoutParams(
                1200,  // 根据实际调整宽度
                800, // 根据实际调整高度
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // The window starts at 1200 × 800 px. x counts from the left edge and y from the vertical
        // center, so y = 100 sits 100 px below center, and dragging changes these offsets.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;  // 左对齐居中
        params.x = 0;
        params.y = 100;

        windowManager.addView(floatingView, params);

        resultText = floatingView.findViewById(R.id.text_chinese);
        engText = floatingView.findViewById(R.id.text_english);

        Button btnClose = floatingView.findViewById(R.id.close_btn);
        btnClose.setOnClickListener(v -> {
            stopSelf();
        });

        // Hidden at first, so the first tap on the English text runs the show animation and the
        // next tap hides the button again.
        btnClose.setVisibility(View.GONE);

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
                    case MotionEvent.ACTION_DOWN:
                        // 记录初始触摸位置
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 单指移动
                        if (event.getPointerCount() == 1) {
                            // Drag example: a press at raw (500, 300) with params at (0, 100),
                            // followed by a move to (560, 280), gives params (60, 80); raw
                            // coordinates are used because the view moves under the finger.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(floatingView, params);
                            return true;
                        }
                        // 双指缩放
                        else if (event.getPointerCount() == 2) {
                            // 计算两个手指的当前坐标
                            float x1 = event.getX(0);
                            float y1 = event.getY(0);
                            float x2 = event.getX(1);
                            float y2 = event.getY(1);

                            // 计算移动变化量
                            float deltaX1 = x1 - initialX1;
                            float deltaY1 = y1 - initialY1;
                            float deltaX2 = x2 - initialX2;
                            float deltaY2 = y2 - initialY2;

                            // 计算平均移动量
                            float avgDeltaX = (deltaX1 + deltaX2) / 2;
                            float avgDeltaY = (deltaY1 + deltaY2) / 2;

                            // Resizing follows the average travel of both fingers rather than
                            // their spread. From 1200 × 800, finger 0 moving by (40, 20) and
                            // finger 1 by (60, 40) average (50, 30), giving 1250 × 830.
                            int newWidth = (int) (initialWidth + avgDeltaX);
                            int newHeight = (int) (initialHeight + avgDeltaY);

                            // 限制最小和最大尺寸
                            newWidth = Math.max(300, Math.min(newWidth, 2000));
                            // Width is held to 300–2000 px and height to 100–1000 px, so for
                            // example a computed height of 1100 becomes 1000.
                            newHeight = Math.max(100, Math.min(newHeight, 1000));

                            // 更新布局参数
                            params.width = newWidth;
                            params.height = newHeight;
                            windowManager.updateViewLayout(floatingView, params);
                            return true;
                        }
                        // With three or more fingers nothing is handled, and the listener returns
                        // false.
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // 记录第二个手指按下时的初始触摸位置
                        if (event.getPointerCount() == 2) {
                            // These positions are view-local (getX), matching the coordinates read
                            // in the two-finger move.
                            initialX1 = event.getX(0);
                            initialY1 = event.getY(0);
                            initialX2 = event.getX(1);
                            initialY2 = event.getY(1);

                            // 记录悬浮窗初始尺寸
                            initialWidth = floatingView.getWidth();
                            initialHeight = floatingView.getHeight();
                        }
                        return true;

                    case MotionEvent.ACTION_POINTER_UP:
                        // 有一个手指抬起
                        if (event.getPointerCount() == 2) {
                            // 重置初始触摸位置
                            initialX1 = 0;
                            initialY1 = 0;
                            initialX2 = 0;
                            initialY2 = 0;
                        }
                        // The pointer count includes the finger being lifted, so 2 means one
                        // finger remains; the next POINTER_DOWN records fresh positions before any
                        // further resize.
                        break;
                }
                return false;
            }
        });

        // 启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, createNotification());
        }
    }

    private Notification createNotification() {
        // 创建打开主界面的 PendingIntent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE stops the sender from
        // filling in the intent.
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

    private void stopRecognition() {
        if (saucWebSocketDemo != null) {
            saucWebSocketDemo.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecognition();
        // Runs after stopRecognition, so the recognizer is stopped before the projection it was
        // given ends.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }

        mHandler.removeCallbacks(mTask);
        mHandler = null;
    }

    private void calculateUsedTime(){
        endTime = System.currentTimeMillis();
        // Counts whole minutes only: 125000 ms becomes 125 s and 2 minutes, and the 5 s remainder
        // is dropped when startTime resets.
        long time = (endTime - startTime)/1000/60;
        GlobalDataStore.getInstance().setUsedTime(GlobalDataStore.getInstance().getUsedTime()+time);
        startTime = System.currentTimeMillis();
    }

    /**
     * The English text is shown unchanged, while the Chinese text is first trimmed by
     * truncateByPunctuation and given a trailing newline.
     */
    private void showResult(String engl, String chin) {
        updateTextWithSmoothScroll(engText, engl);
        chin = truncateByPunctuation(chin) + "\n";
        updateTextWithSmoothScroll(resultText, chin);
    }

    /**
     * Captures the scroll offset before setText, then reads lines in a block posted to the view's
     * thread after the current message. The target is the bottom of the last line minus the view
     * height: lines ending at 640 px in a 400 px view give 240, and short text clamps to 0. If the
     * scroll moved 5 px or more in between, the offset is left alone; otherwise it animates from
     * the saved offset to the target over 200 ms.
     */
    private void updateTextWithSmoothScroll(TextView textView, String newText) {
        // 保存当前滚动位置
        int originalScrollY = textView.getScrollY();

        // 设置文本内容
        textView.setText(newText);
        textView.post(() -> {
            int lineCount = textView.getLineCount();
            // Empty text has no lines, so there is nothing to scroll to.
            if (lineCount == 0) return;

            // 计算目标滚动位置
            int targetScrollY = textView.getLayout().getLineTop(lineCount) - textView.getHeight();
            targetScrollY = Math.max(targetScrollY, 0);

            // 仅在用户未手动滚动时执行动画
            if (Math.abs(originalScrollY - textView.getScrollY()) < 5) {
                ValueAnimator animator = ValueAnimator.ofInt(originalScrollY, targetScrollY);
                animator.setDuration(200);
                animator.addUpdateListener(a -> textView.setScrollY((int) a.getAnimatedValue()));
                animator.start();
            }
        });
    }

    /**
     * Only '。' and the ASCII ',' count as marks. With three marks or fewer the text comes back
     * unchanged; otherwise the result starts at the third-last mark. For example, "A,B。C,D。E" has
     * marks at 1, 3, 5 and 7, so it returns "。C,D。E", which begins with a mark. Null or empty
     * input comes back as given.
     */
    public String truncateByPunctuation(String text) {
        // 检查空值或空字符串
        if (text == null || text.isEmpty()) {
            return text;
        }

        // 收集所有 "。" 和 "," 出现的位置
        List<Integer> punctuationPositions = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '。' || c == ',') {
                punctuationPositions.add(i);
            }
        }

        // 如果标点数量不超过 3，直接返回原字符串
        if (punctuationPositions.size() <= 3) {
            return text;
        }

        // 否则，从倒数第 3 个标点的位置开始截取到结尾
        int startIndex = punctuationPositions.get(punctuationPositions.size() - 3);
        return text.substring(startIndex);
    }

    @Override
    public void onResult(String engl, String chin) {
        showResult(engl, chin);
    }

    /**
     * Errors and final results get no display in this overlay.
     */
    @Override
    public void onError(String error) {
    }

    @Override
    public void onFinalResult(String result) {
    }
}
