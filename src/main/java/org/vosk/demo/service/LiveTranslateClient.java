/*
 * Streams microphone audio over a WebSocket to a realtime translation service, hands translated
 * text to a listener and, when audio is enabled, plays back the audio the server returns.
 * connect() only starts the handshake; onOpen then stores the socket, sets isConnected, sends the
 * session.update event, starts the player thread if audio is on, and starts the recording loop on
 * the executor. Incoming JSON events pass through handleServerMessage: translation deltas go to
 * the listener, and decoded audio deltas go into audioPlaybackQueue, which the player thread
 * drains. The volatile isConnected flag gates every send and both loops. close() clears it,
 * releases the recorder, closes the socket, queues an empty array to end playback and shuts down
 * the pool.
 */
package org.vosk.demo.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

// 通义千问Qwen3 LiveTranslate Flash实时翻译客户端
public class LiveTranslateClient {
    private static final String TAG = "LiveTranslateClient";
    // The base comes from DASHSCOPE_WEBSOCKET_OMNI_BASE_URL when set, as the DashScope SDK reads it.
    private static final String API_URL = System.getenv().getOrDefault("DASHSCOPE_WEBSOCKET_OMNI_BASE_URL",
            "wss://dashscope.aliyuncs.com/api-ws/v1/realtime") + "?model=qwen3-livetranslate-flash-realtime";

    // 音频配置
    private static final int INPUT_RATE = 16000;  // 输入音频16kHz
    private static final int OUTPUT_RATE = 24000; // 输出音频24kHz
    private static final int INPUT_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int OUTPUT_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int INPUT_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int OUTPUT_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 1600 bytes of 16-bit mono audio is 800 samples, which at 16 kHz is 50 ms per chunk sent.
     */
    private static final int INPUT_CHUNK = 1600;
    /**
     * 2400 bytes of 16-bit mono audio at 24 kHz is 1200 samples, or 50 ms. It only sets the
     * AudioTrack buffer floor of 4800 bytes.
     */
    private static final int OUTPUT_CHUNK = 2400;

    private final String apiKey;
    private final String targetLanguage;
    /**
     * Decides the requested modalities, whether the voice is sent, whether the player thread
     * starts and whether audio deltas are queued.
     */
    private final boolean audioEnabled;
    /**
     * After the constructor this is never null: it falls back to "Cherry" when audio is disabled
     * or no voice is given.
     */
    private final String voice;

    /**
     * Assigned in onOpen rather than from newWebSocket's return value, so it stays null until the
     * handshake succeeds. close() clears it again.
     */
    private WebSocket webSocket;
    /**
     * Written from OkHttp callback threads and read by the recorder and player loops, so it is
     * volatile.
     */
    private volatile boolean isConnected;
    /**
     * Holds at most 100 decoded chunks. offer() returns false and the chunk is dropped once the
     * queue is full. A zero-length array is the stop marker for the player loop.
     */
    private final Queue<byte[]> audioPlaybackQueue = new ArrayBlockingQueue<>(100);

    private Thread audioPlayerThread;
    /**
     * Created once in the constructor and used to run the recording loop. close() shuts it down
     * and sets it to null.
     */
    private ExecutorService executorService;
    /**
     * Optional. It is used only for the RECORD_AUDIO permission check before recording starts.
     */
    private Context context;
    private AudioRecord audioRecord;

    /**
     * Invoked from handleServerMessage, which runs on OkHttp's WebSocket callback thread, not on
     * the Android main thread.
     */
    public interface OnTextReceivedListener {
        void onTextReceived(String text);
    }

    private OnTextReceivedListener textReceivedListener;

    /**
     * Only validates the key and fills in defaults. No network or audio work happens until
     * connect(), and targetLanguage defaults to "en".
     */
    public LiveTranslateClient(String apiKey, String targetLanguage, String voice, boolean enableAudio) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API key cannot be empty.");
        }

        this.apiKey = apiKey;
        this.targetLanguage = targetLanguage != null ? targetLanguage : "en";
        this.audioEnabled = enableAudio;
        this.voice = (enableAudio && voice != null) ? voice : "Cherry";

        this.executorService = Executors.newFixedThreadPool(3);
    }

    /**
     * 设置Context用于权限检查
     */
    public void setContext(Context context) {
        // Without a context, startMicrophoneStreaming skips the permission check and tries to
        // create the recorder anyway.
        this.context = context;
    }

    public void setOnTextReceivedListener(OnTextReceivedListener listener) {
        this.textReceivedListener = listener;
    }

    /**
     * Returns right after newWebSocket queues the handshake. Session setup, playback and recording
     * all start later from onOpen. Each call builds a new OkHttpClient.
     */
    public void connect() {
        Log.d(TAG, "\u5f00\u59cb\u8fde\u63a5WebSocket...");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(API_URL)
                .addHeader("Authorization", "Bearer " + apiKey)
                .build();

        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d(TAG, "\u6210\u529f\u8fde\u63a5\u5230\u670d\u52a1\u7aef: " + API_URL);
                LiveTranslateClient.this.webSocket = webSocket;
                // The flag must be set before the calls below, because configureSession and
                // startMicrophoneStreaming both return early while isConnected is false.
                LiveTranslateClient.this.isConnected = true;

                // 1. 发送会话配置
                configureSession();

                // 2. 启动音频播放（如果启用）
                if (audioEnabled) {
                    startAudioPlayer();
                }

                // Does nothing, because onMessage already routes every text frame to
                // handleServerMessage. Recording starts next, and its read loop runs on the
                // executor, so onOpen returns without blocking.
                startHandleServerMessages();

                // 3. 启动麦克风流
                startMicrophoneStreaming();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "\u6536\u5230\u670d\u52a1\u5668\u6d88\u606f: " + text);
                handleServerMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Binary frames are only logged. Returned audio arrives as base64 inside the JSON
                // text events.
                Log.d(TAG, "\u6536\u5230\u4e8c\u8fdb\u5236\u6d88\u606f\uff0c\u957f\u5ea6: " + bytes.size());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "\u8fde\u63a5\u5173\u95ed\u4e2d: " + reason);
                // Clearing the flag stops the recording loop and all sends. The player keeps going
                // until its queue is empty, then releases its track.
                isConnected = false;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "\u8fde\u63a5\u5931\u8d25: " + t.getMessage(), t);
                // A failure clears the flag the same way, so both loops wind down without close()
                // being called.
                isConnected = false;
            }
        };

        client.newWebSocket(request, listener);
    }

    /**
     * Builds a session.update event that sets modalities, voice, PCM16 formats and translation
     * target, then sends it once as JSON.
     */
    private void configureSession() {
        if (!isConnected || webSocket == null) {
            Log.e(TAG, "WebSocket\u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u914d\u7f6e\u4f1a\u8bdd");
            return;
        }

        Map<String, Object> sessionConfig = new HashMap<>();
        // The ID is the current time in milliseconds, so two events built within the same
        // millisecond share an ID.
        sessionConfig.put("event_id", "event_" + System.currentTimeMillis());
        sessionConfig.put("type", "session.update");

        Map<String, Object> session = new HashMap<>();
        // Gson serializes the String[] as a JSON array, for example ["text","audio"] when audio is
        // enabled.
        session.put("modalities", audioEnabled ? new String[]{"text", "audio"} : new String[]{"text"});
        
        if (audioEnabled && voice != null) {
            session.put("voice", this.voice);
        }
        
        // "pcm16" matches the 16-bit PCM encodings used for both the recorder and the AudioTrack.
        session.put("input_audio_format", "pcm16");
        session.put("output_audio_format", "pcm16");
        
        // 添加翻译配置
        Map<String, String> translation = new HashMap<>();
        // The same code is later used as the key looked up in each translation delta's
        // "translation" object.
        translation.put("language", targetLanguage);
        translation.put("task", "translation");
        session.put("translation", translation);

        sessionConfig.put("session", session);

        String jsonMessage = new Gson().toJson(sessionConfig);
        Log.d(TAG, "\u53d1\u9001\u4f1a\u8bdd\u914d\u7f6e: " + jsonMessage);
        // OkHttp's send returns false when the socket is closing, closed or failed, or when its
        // outgoing buffer is full. The result is only logged.
        boolean result = webSocket.send(jsonMessage);
        Log.d(TAG, "\u4f1a\u8bdd\u914d\u7f6e\u53d1\u9001\u7ed3\u679c: " + result);
    }

    /**
     * Also called by the recording loop for every chunk. When the client is not connected, it logs
     * the reason and drops the data.
     */
    public void sendAudioChunk(byte[] audioData) {
        if (!isConnected || webSocket == null || audioData == null) {
            Log.e(TAG, "\u65e0\u6cd5\u53d1\u9001\u97f3\u9891\u6570\u636e: isConnected=" + isConnected + ", webSocket=" + webSocket + ", audioData=" + audioData);
            return;
        }

        // NO_WRAP keeps the base64 on one line inside the JSON string. A full 1600-byte chunk
        // becomes ceil(1600/3)*4 = 2136 characters.
        String audioBase64 = Base64.encodeToString(audioData, Base64.NO_WRAP);
        Log.d(TAG, "\u53d1\u9001\u97f3\u9891\u6570\u636e\uff0c\u5927\u5c0f: " + audioData.length + " bytes, base64\u957f\u5ea6: " + audioBase64.length());

        Map<String, Object> message = new HashMap<>();
        message.put("event_id", "event_" + System.currentTimeMillis());
        message.put("type", "input_audio_buffer.append");
        message.put("audio", audioBase64);

        String jsonMessage = new Gson().toJson(message);
        Log.d(TAG, "\u53d1\u9001\u6d88\u606f: " + jsonMessage);
        boolean result = webSocket.send(jsonMessage);
        Log.d(TAG, "WebSocket\u53d1\u9001\u7ed3\u679c: " + result);
    }

    /**
     * When eventId is null, a timestamp ID is generated. Frames are dropped without any log while
     * disconnected.
     */
    public void sendImageFrame(byte[] imageData, String eventId) {
        if (!isConnected || webSocket == null || imageData == null) {
            return;
        }

        String imageBase64 = Base64.encodeToString(imageData, Base64.NO_WRAP);
        String id = eventId != null ? eventId : "event_" + System.currentTimeMillis();

        Map<String, Object> message = new HashMap<>();
        message.put("event_id", id);
        message.put("type", "input_image_buffer.append");
        message.put("image", imageBase64);

        String jsonMessage = new Gson().toJson(message);
        webSocket.send(jsonMessage);
    }

    private void startAudioPlayer() {
        // A second call while the thread is still alive is ignored, so at most one player drains
        // the queue.
        if (!audioEnabled || (audioPlayerThread != null && audioPlayerThread.isAlive())) {
            return;
        }

        audioPlayerThread = new Thread(this::audioPlayerTask);
        // As a daemon thread, it does not keep the process alive if close() is never called.
        audioPlayerThread.setDaemon(true);
        audioPlayerThread.start();
    }

    /**
     * Owns the AudioTrack for its whole life: it creates the track on this thread and releases it
     * in the finally block, even if write throws.
     */
    private void audioPlayerTask() {
        int minBufferSize = AudioTrack.getMinBufferSize(
                OUTPUT_RATE,
                OUTPUT_CHANNELS,
                OUTPUT_FORMAT
        );

        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                OUTPUT_RATE,
                OUTPUT_CHANNELS,
                OUTPUT_FORMAT,
                Math.max(minBufferSize, OUTPUT_CHUNK * 2),
                AudioTrack.MODE_STREAM
        );

        audioTrack.play();

        try {
            // The loop runs while connected and afterwards until the queue is empty. poll()
            // returns null immediately on an empty queue, so the loop re-checks without waiting.
            while (isConnected || !audioPlaybackQueue.isEmpty()) {
                byte[] audioData = audioPlaybackQueue.poll();
                if (audioData != null) {
                    if (audioData.length == 0) { // 负载为空，为停止标志
                        break;
                    }
                    // In stream mode write blocks until the bytes are copied into the track, which
                    // paces the loop to playback speed.
                    audioTrack.write(audioData, 0, audioData.length);
                }
            }
        } finally {
            audioTrack.stop();
            audioTrack.release();
            Log.d(TAG, "\u97f3\u9891\u64ad\u653e\u5df2\u505c\u6b62");
        }
    }

    /**
     * Parses each text frame with Gson and dispatches on its "type" field. Only two event types
     * reach the listener: transcript deltas and translation deltas.
     */
    private void handleServerMessage(String message) {
        Log.d(TAG, "\u5904\u7406\u670d\u52a1\u5668\u6d88\u606f: " + message);
        try {
            Gson gson = new Gson();
            JsonObject event = gson.fromJson(message, JsonObject.class);
            // A message without "type" makes get() return null and throws. The catch below then
            // clears isConnected, which ends recording and sending.
            String eventType = event.get("type").getAsString();
            Log.d(TAG, "\u6d88\u606f\u7c7b\u578b: " + eventType);

            switch (eventType) {
                case "session.created":
                case "session.updated":
                    Log.d(TAG, "\u4f1a\u8bdd\u5df2\u66f4\u65b0: " + message);
                    break;

                case "response.audio_transcript.delta":
                    // 如果 textReceivedListener 是 SpeechToTranslateService，则跳过直接调用
                    if (event.has("transcript")) {
                        String transcriptDelta = event.get("transcript").getAsString();
                        if (!transcriptDelta.isEmpty()) {
                            // A SpeechToTranslateService listener is skipped here, so it gets text
                            // only from response.translation.delta events.
                            if (textReceivedListener != null && !(textReceivedListener instanceof SpeechToTranslateService)) {
                                textReceivedListener.onTextReceived(transcriptDelta);
                            }
                        }
                    }
                    break;

                case "response.audio_transcript.done":
                    Log.i(TAG, "\n[INFO] \u7ffb\u8bd1\u6587\u672c\u5b8c\u6210\u3002");
                    if (event.has("transcript")) {
                        String transcript = event.get("transcript").getAsString();
                        if (!transcript.isEmpty()) {
                            Log.i(TAG, "[INFO] \u7ffb\u8bd1\u6587\u672c: " + transcript);
                        }
                    }
                    break;

                case "response.translation.delta":
                    // 通义千问的翻译增量事件
                    if (event.has("translation")) {
                        // The object is keyed by language code. With targetLanguage "en", the text
                        // is read from translation.en, and other languages are only logged.
                        JsonObject translations = event.getAsJsonObject("translation");
                        if (translations.has(targetLanguage)) {
                            String translatedText = translations.get(targetLanguage).getAsString();
                            Log.d(TAG, "\u6536\u5230\u7ffb\u8bd1\u6587\u672c: " + translatedText);
                            if (!translatedText.isEmpty() && textReceivedListener != null) {
                                textReceivedListener.onTextReceived(translatedText);
                            }
                        } else {
                            Log.d(TAG, "\u7ffb\u8bd1\u7ed3\u679c\u4e2d\u672a\u627e\u5230\u76ee\u6807\u8bed\u8a00: " + targetLanguage + ", \u53ef\u7528\u8bed\u8a00: " + translations.keySet());
                        }
                    }
                    break;
                    
                case "response.text.done":
                    Log.i(TAG, "\n[INFO] \u7ffb\u8bd1\u6587\u672c\u5b8c\u6210\u3002");
                    if (event.has("text")) {
                        String text = event.get("text").getAsString();
                        if (!text.isEmpty()) {
                            Log.i(TAG, "[INFO] \u7ffb\u8bd1\u6587\u672c: " + text);
                        }
                    }
                    break;

                case "response.audio.delta":
                    if (audioEnabled && event.has("delta")) {
                        String audioBase64 = event.get("delta").getAsString();
                        if (!audioBase64.isEmpty()) {
                            // The decoded bytes are 24 kHz 16-bit PCM for the player. offer()
                            // drops this chunk if 100 chunks are already queued.
                            byte[] audioBytes = Base64.decode(audioBase64, Base64.NO_WRAP);
                            audioPlaybackQueue.offer(audioBytes);
                        }
                    }
                    break;

                case "response.done":
                    Log.i(TAG, "\n[INFO] \u4e00\u8f6e\u54cd\u5e94\u5b8c\u6210\u3002");
                    // The usage object is logged as raw JSON when the response carries one.
                    if (event.has("response") && event.getAsJsonObject("response").has("usage")) {
                        Log.i(TAG, "[INFO] Token \u4f7f\u7528\u60c5\u51b5: " + event.get("response").getAsJsonObject().get("usage").toString());
                    }
                    break;

                default:
                    Log.d(TAG, "\u672a\u5904\u7406\u7684\u6d88\u606f\u7c7b\u578b: " + eventType);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "[ERROR] \u6d88\u606f\u5904\u7406\u65f6\u53d1\u751f\u672a\u77e5\u9519\u8bef: " + e.getMessage(), e);
            // Any parsing or handling error stops the audio loops by clearing the flag. The socket
            // itself stays open until close().
            isConnected = false;
        }
    }

    private void startHandleServerMessages() {
        // 消息处理在WebSocketListener中已经处理
    }

    /**
     * Requires an open connection and, when a context is set, the RECORD_AUDIO permission. It
     * creates the recorder on the calling thread and reads on the executor.
     */
    public void startMicrophoneStreaming() {
        Log.d(TAG, "\u5c1d\u8bd5\u542f\u52a8\u9ea6\u514b\u98ce\u6d41...");
        
        if (!isConnected) {
            Log.e(TAG, "WebSocket\u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u542f\u52a8\u9ea6\u514b\u98ce\u6d41");
            return;
        }
        
        // 检查录音权限（如果Context可用）
        if (context != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "\u6ca1\u6709\u5f55\u97f3\u6743\u9650");
                return;
            }
            Log.d(TAG, "\u5f55\u97f3\u6743\u9650\u5df2\u6388\u4e88");
        } else {
            Log.w(TAG, "Context\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u6743\u9650\u68c0\u67e5");
        }

        // The recorder buffer is the larger of this minimum and 3200 bytes, which is 100 ms at 16
        // kHz.
        int bufferSize = AudioRecord.getMinBufferSize(INPUT_RATE, INPUT_CHANNELS, INPUT_FORMAT);
        Log.d(TAG, "AudioRecord\u7f13\u51b2\u533a\u5927\u5c0f: " + bufferSize);
        
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                INPUT_RATE,
                INPUT_CHANNELS,
                INPUT_FORMAT,
                Math.max(bufferSize, INPUT_CHUNK * 2)
        );

        Log.d(TAG, "AudioRecord\u72b6\u6001: " + (audioRecord != null ? audioRecord.getState() : "null"));
        
        // The state check catches a recorder that failed to initialise, for example because the
        // microphone cannot be opened. That instance is released so it does not keep the device.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "\u65e0\u6cd5\u521d\u59cb\u5316\u97f3\u9891\u5f55\u5236");
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return;
        }

        audioRecord.startRecording();
        Log.d(TAG, "\u9ea6\u514b\u98ce\u5df2\u542f\u52a8\uff0c\u8bf7\u5f00\u59cb\u8bf4\u8bdd... \u5f55\u97f3\u72b6\u6001: " + audioRecord.getRecordingState());

        // The loop keeps its own reference: close() clears the field while a read may be running.
        AudioRecord recorder = audioRecord;
        // Each call submits a new read loop to the pool. The loop ends when isConnected clears,
        // when the recorder stops recording, or when a read returns an error code.
        executorService.execute(() -> {
            Log.d(TAG, "\u9ea6\u514b\u98ce\u5f55\u97f3\u7ebf\u7a0b\u5df2\u542f\u52a8");
            byte[] buffer = new byte[INPUT_CHUNK];
            int chunkCount = 0;
            
            while (isConnected && 
                   recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // Blocking read of up to 1600 bytes; a short read sends only the bytes actually
                // read. Once close() released the recorder, the read returns an error code.
                int bytesRead = recorder.read(buffer, 0, buffer.length);
                if (bytesRead > 0) {
                    // The copy is trimmed to bytesRead because sendAudioChunk encodes the whole
                    // array. Sending the reused buffer would repeat stale bytes after a short
                    // read.
                    byte[] audioData = new byte[bytesRead];
                    System.arraycopy(buffer, 0, audioData, 0, bytesRead);
                    sendAudioChunk(audioData);
                    chunkCount++;
                    
                    // With full 50 ms reads, this logs roughly every half second of audio.
                    if (chunkCount % 10 == 0) { // 每10块打印一次
                        Log.d(TAG, "\u5df2\u53d1\u9001 " + chunkCount + " \u4e2a\u97f3\u9891\u5757");
                    }
                } else if (bytesRead < 0) {
                    Log.e(TAG, "\u97f3\u9891\u5f55\u5236\u9519\u8bef\uff0c\u9519\u8bef\u7801: " + bytesRead);
                    break;
                }
            }
            Log.d(TAG, "\u9ea6\u514b\u98ce\u6d41\u7ebf\u7a0b\u7ed3\u675f\uff0c\u603b\u5171\u53d1\u9001\u4e86 " + chunkCount + " \u4e2a\u97f3\u9891\u5757");
        });
    }

    /**
     * Stops and releases the recorder and clears the field. The loop then sees the state change or
     * a negative read and exits.
     */
    public void stopMicrophoneStreaming() {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
            Log.d(TAG, "\u9ea6\u514b\u98ce\u5df2\u505c\u6b62");
        }
    }

    /**
     * The flag is cleared first so both loops stop producing work. Then the microphone, socket,
     * player and pool shut down in that order, and the pool field is null afterwards.
     */
    public void close() {
        isConnected = false;

        // 停止麦克风
        stopMicrophoneStreaming();

        // 关闭WebSocket连接
        if (webSocket != null) {
            // Code 1000 is the WebSocket normal-closure status.
            webSocket.close(1000, "\u6b63\u5e38\u5173\u95ed");
            webSocket = null;
            Log.d(TAG, "WebSocket \u8fde\u63a5\u5df2\u5173\u95ed\u3002");
        }

        // 停止音频播放线程
        if (audioPlayerThread != null) {
            // If the queue already holds 100 chunks this offer fails. The player still ends once
            // it has drained the queue, because isConnected is false.
            audioPlaybackQueue.offer(new byte[0]); // 发送停止信号
            try {
                // close() waits at most one second for the player, and the pool below gets at most
                // one more second before shutdownNow.
                audioPlayerThread.join(1000); // 等待线程结束
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioPlayerThread = null;
            Log.d(TAG, "\u97f3\u9891\u64ad\u653e\u7ebf\u7a0b\u5df2\u505c\u6b62\u3002");
        }

        // 关闭线程池
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
            }
            executorService = null;
            Log.d(TAG, "\u7ebf\u7a0b\u6c60\u5df2\u5173\u95ed\u3002");
        }
    }
}
