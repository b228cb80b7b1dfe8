/*
 * Polls a backend every two minutes on the main looper. Each request reports the device id, the
 * local IP address and the minutes used since the last report. The reply's expired flag, token,
 * status, ad flag and remaining minutes are copied into GlobalDataStore. start posts the first
 * fetch at once and each run re-posts itself; stop removes the pending run. The used-time counter
 * that SpeechToTranslateService increases is reset here after each request is issued.
 */
package org.vosk.demo.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.vosk.demo.bean.HttpClient;
import org.vosk.demo.utils.GlobalDataStore;
import org.vosk.demo.utils.IpAddressUtil;
import org.vosk.demo.utils.UniqueIDGenerator;

public class KeyFetchScheduler {
    private static final long INTERVAL_MS = 1000 * 120; // 2分钟
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private String androidId;

    public KeyFetchScheduler(Context context) {
        this.context = context.getApplicationContext();
        this.androidId = UniqueIDGenerator.getUniqueID(context);
    }

    /**
     * Re-posts itself after each fetch, so the chain repeats until stop removes it.
     */
    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            fetchKeys();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Posts rather than calling fetchKeys directly, so the first fetch also runs on the main
     * looper.
     */
    public void start() {
        handler.post(fetchTask);
    }

    public void stop() {
        handler.removeCallbacks(fetchTask);
    }

    public void fetchKeys() {
        String currentIpAddress = IpAddressUtil.getLocalIpAddress(context);
        
        GlobalDataStore globalDataStore = GlobalDataStore.getInstance();
        
        String url = "https://translate.example:443/v1/service/realTimeTranslateLoginOrSignUp";
        // 创建JSON请求体
        Log.e("KeyFetchScheduler", "开始请求后端了");
        JSONObject data = new JSONObject();

        // usedTime is sent only when positive, so with a zero count the key is left out.
        if (globalDataStore != null && globalDataStore.getUsedTime() > 0) {
            data.put("usedTime", globalDataStore.getUsedTime());
        }
        data.put("androidId", androidId);
        // A null local address is replaced by a fixed placeholder, so the key is always present.
        data.put("ipAddress", currentIpAddress == null ? "192.168.1.1" : currentIpAddress);
        data.put("version", "1.9.6");

        JSONObject json = new JSONObject();
        json.put("data", data);
        
        String jsonBody = json.toJSONString();

        // 使用HttpClient发送请求
        HttpClient.getInstance(context)
                .postJson(url, jsonBody)
                .subscribe(
                        body -> {
                            // 处理成功响应
                            JSONObject resp = JSON.parseObject(body);
                            Log.i("KeyFetchScheduler", "请求成功: " + resp);
                            // Each field is read from the top level of the parsed reply and stored
                            // one by one.
                            globalDataStore.setExpired(resp.getBoolean("expired"));
                            globalDataStore.setToken(resp.getString("token"));
                            globalDataStore.setStatus(resp.getInteger("status"));
                            globalDataStore.setShowAds(resp.getBoolean("showAds"));
                            globalDataStore.setTimeMinutesRemaining(resp.getLong("timeMinutesRemaining"));
                        },
                        error -> {
                            Log.e("KeyFetchScheduler", "请求失败", error);
                        }
                );
        // Cleared right after subscribing, without waiting for the reply, so minutes added
        // afterwards count toward the next report.
        globalDataStore.setUsedTime(0);
    }
}
