/*
 * Streams audio to a realtime speech recognition and translation service and passes the source
 * text and its Chinese translation to a RecognitionListener. Callers set the projection and
 * listener, then call initializeWebSocket to build the parameters, open the first task and start
 * the reconnect scheduler. Next, startAudioRecording captures audio and feeds it to the service
 * from a worker thread, and stop tears everything down. On Android 10 and later, when a projection
 * is set, capture records playback audio; otherwise it uses the microphone. Every 60 seconds the
 * translator is replaced with a new task unless GlobalDataStore reports the time as expired, and
 * connection errors get up to five delayed retries.
 */
package org.vosk.demo.service;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.alibaba.dashscope.audio.asr.translation.TranslationRecognizerParam;
import com.alibaba.dashscope.audio.asr.translation.TranslationRecognizerRealtime;
import com.alibaba.dashscope.audio.asr.translation.results.TranscriptionResult;
import com.alibaba.dashscope.audio.asr.translation.results.TranslationRecognizerResult;
import com.alibaba.dashscope.common.ResultCallback;
import com.alibaba.dashscope.exception.ApiException;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.vosk.demo.utils.GlobalDataStore;

public class SaucWebSocketDemo {
    private static final String TAG = "SaucWebSocketDemo";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Used both as the recorder's buffer size and for audioBuffer; it is the platform minimum for
     * 16 kHz mono 16-bit PCM.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    private static final int RECONNECT_INTERVAL = 60000; // 每60秒重连一次
    /**
     * Retry delay is retryCount times INITIAL_DELAY: the first retry waits 1 s and the fifth waits
     * 5 s; a sixth consecutive error goes to the listener instead.
     */
    private static final int MAX_RETRY_COUNT = 5;        // 最大重试次数
    private static final long INITIAL_DELAY = 1000;      // 初始延迟1秒

    private RecognitionListener recognitionListener;
    private MediaProjection mediaProjection;


    public void setMediaProjection(MediaProjection projection) {
        this.mediaProjection = projection;

    }

    public void setRecognitionListener(RecognitionListener listener) {
        this.recognitionListener = listener;
    }

    private AudioRecord audioRecord;
    private byte[] audioBuffer;
    private ExecutorService executor;
    /**
     * Starts true so the periodic reconnect can act before recording starts; stop sets it false,
     * which ends the send loop and makes later periodic runs skip.
     */
    private volatile boolean isRunning = true;
    /**
     * Counts consecutive connection errors; onEvent resets it to zero.
     */
    private int retryCount = 0;
    private ScheduledExecutorService reconnectScheduler;
    private TranslationRecognizerParam param;
    private ResultCallback<TranslationRecognizerResult> callback;
    // Volatile: the reconnect thread swaps it while the send thread keeps writing to it.
    volatile TranslationRecognizerRealtime translator = new TranslationRecognizerRealtime();
    private StringBuilder currentResult = new StringBuilder();

    public interface RecognitionListener {
        void onResult(String result, String translatedResult);

        void onFinalResult(String result);

        void onError(String error);
    }

    /**
     * The token is read only here, and every reconnect reuses param, so a token refreshed later by
     * fetchKeys takes effect only when this method runs again.
     */
    public void initializeWebSocket() {
        String token = GlobalDataStore.getInstance().getToken();
        param = TranslationRecognizerParam.builder()
                .model("gummy-realtime-v1")
                .apiKey(token+"YOUR_KEY_SUFFIX")
                .format("pcm")
                .sampleRate(SAMPLE_RATE)
                .transcriptionEnabled(true)
                .sourceLanguage("auto")
                .translationEnabled(true)
                .translationLanguages(new String[]{"zh"})
                .parameter("heartbeat", true)
                .build();
        callback = new ResultCallback<TranslationRecognizerResult>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "WebSocket连接错误: " + e.getMessage(), e);
                // An error before startReconnectScheduler has created the scheduler, or after stop
                // has cleared it, skips retrying and goes straight to the listener.
                if (retryCount < MAX_RETRY_COUNT && isRunning && reconnectScheduler != null) {
                    retryCount++;
                    // 按重试次数延迟后重连
                    scheduleImmediateRetry();
                } else {
                    if (recognitionListener != null) {
                        recognitionListener.onError("连接错误: " + e.getMessage());
                    }
                }
            }


            @Override
            public void onEvent(TranslationRecognizerResult result) {
                System.out.println("RequestId: " + result.getRequestId());
                // A result means the connection works again, so later errors get their retries.
                retryCount = 0;
                String transcription = "";
                String translation = "";

                // 处理转录结果
                if (result.getTranscriptionResult() != null) {
                    System.out.println("Transcription Result:" + result);
                    transcription = result.getTranscriptionResult().getText();
                }

                // 处理翻译结果
                if (result.getTranslationResult() != null) {
                    // Only "zh" was requested in translationLanguages, so only that translation is
                    // read.
                    String langCode = "zh";
                    translation = result.getTranslationResult().getTranslation(langCode).getText();
                }

                // 通过监听器更新界面
                recognitionListener.onResult(transcription, translation);
            }

        };
        translator.call(param, callback);
        // 启动定期重连调度器
        startReconnectScheduler();
    }

    private void scheduleImmediateRetry() {
        // 安排重试
        reconnectScheduler.schedule(() -> {
            try {
                // The failed task has already ended; stopping it again would throw before the retry.
                translator = new TranslationRecognizerRealtime();
                translator.call(param, callback);
                Log.d(TAG, "尝试重新连接，重试次数: " + retryCount);
            } catch (Exception e) {
                Log.e(TAG, "立即重试失败: " + e.getMessage());
            }
        }, retryCount * INITIAL_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * The scheduler is created only once per initializeWebSocket cycle; stop nulls it so the next
     * initialization creates a new one.
     */
    private void startReconnectScheduler() {
        if (reconnectScheduler == null) {
            reconnectScheduler = Executors.newSingleThreadScheduledExecutor();
            reconnectScheduler.scheduleAtFixedRate(() -> {
                if (isRunning) {
                    // The old task is stopped before being replaced, so two tasks never receive
                    // frames at once.
                    stopTranslator();
                    GlobalDataStore data = GlobalDataStore.getInstance();
                    // When expired, the old task stays stopped and no new one opens, so
                    // sendMessages drops every frame; each later run repeats the message until the
                    // flag clears.
                    if(data.isExpired()){
                        recognitionListener.onResult("时间已经用完，请返回获取","时间已经用完，请返回获取");
                        return;
                    }
                    Log.d(TAG, "重新连接翻译服务");
                    translator = new TranslationRecognizerRealtime();
                    translator.call(param, callback);
                }
            }, RECONNECT_INTERVAL, RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    // A task that already failed or was stopped throws on stop; the caller goes on.
    private void stopTranslator() {
        try {
            translator.stop();
        } catch (ApiException e) {
            Log.w(TAG, "停止翻译失败: " + e.getMessage());
        }
    }

    /**
     * Expects initializeWebSocket to have run; otherwise each frame send fails and the frame is
     * dropped.
     */
    public void startAudioRecording() throws SecurityException {
        isRunning = true;

        // 初始化AudioRecord
        if (mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29及以上：使用新的AudioRecord.Builder
            initAudioRecordWithMediaProjection();
        } else {
            // 降级到普通录音
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    BUFFER_SIZE
            );
        }

        audioBuffer = new byte[BUFFER_SIZE];
        // Recording starts before the send task is submitted, so its first read already has data.
        audioRecord.startRecording();

        // A new pool is made after stop has shut the old one down, so recording can be restarted.
        if ((executor == null) || executor.isShutdown())
            executor = Executors.newFixedThreadPool(2);
        CountDownLatch latch = new CountDownLatch(2);

        // 发送音频数据
        executor.submit(() -> {
            try {
                sendMessages();
            } catch (Exception e) {
                Log.e(TAG, "发送线程出错: " + e.getMessage());
                isRunning = false;
                if (recognitionListener != null) {
                    recognitionListener.onError("发送线程出错: " + e.getMessage());
                }
            } finally {
                latch.countDown();
            }
        });
    }

    private void initAudioRecordWithMediaProjection() {
        // 创建AudioPlaybackCaptureConfiguration
        AudioPlaybackCaptureConfiguration config =
                new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                        // 捕获媒体音频
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        // 捕获游戏音频
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        // 捕获未知用途的音频
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();

        // 使用新的Builder创建AudioRecord
        audioRecord = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AUDIO_FORMAT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(CHANNEL_CONFIG)
                        .build())
                .setBufferSizeInBytes(BUFFER_SIZE)
                .setAudioPlaybackCaptureConfig(config)
                .build();
    }


    /**
     * Reads and sends audio until stopped, a read returns zero or an error code, or the thread is
     * interrupted.
     */
    private void sendMessages() throws Exception {
        int numRead = 0;
        // 6400 bytes is 200 ms of audio: 16000 samples per second times 2 bytes times 0.2 s, which
        // matches the 200 ms sleep below.
        final int subLength = 3200 * 2;
        byte[] tempBuffer = new byte[subLength];
        // The loop keeps its own reference: stop() clears the field while a read may be running.
        AudioRecord recorder = audioRecord;
        while (isRunning && (numRead = recorder.read(tempBuffer, 0, tempBuffer.length)) > 0) {
            // 只发送实际读取的数据
            byte[] finalBuffer = new byte[numRead];
            System.arraycopy(tempBuffer, 0, finalBuffer, 0, numRead);
            ByteBuffer byteBuffer = ByteBuffer.wrap(finalBuffer);
            try {
                translator.sendAudioFrame(byteBuffer);
            } catch (ApiException e) {
                // No task runs between a failure or reconnect and the next call: the frame is dropped.
            }
            try {
                Thread.sleep(200);  // 每次发送间隔200ms
            } catch (InterruptedException e) {
                // The interrupt flag is restored before leaving the loop so the executor can still
                // see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }


    public void stop() {
        // The flag is cleared first so the send loop and periodic reconnects stop acting before
        // the recorder and translator are released.
        isRunning = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        // 停止翻译流
        stopTranslator();
        // 关闭重连调度器
        if (reconnectScheduler != null) {
            reconnectScheduler.shutdown();
            reconnectScheduler = null;
        }

        // 清理资源
        currentResult.setLength(0);
        // shutdown does not interrupt the send task; it ends on its next isRunning check or failed
        // read.
        executor.shutdown();
    }
}
