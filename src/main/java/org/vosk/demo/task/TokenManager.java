/*
 * Keeps a long-term token and a 30-minute temporary token in one preferences file, encrypted when
 * EncryptedSharedPreferences can be created. startTokenRefreshTask runs refreshTempToken at once
 * and then every 5 minutes on a single background thread. Each run sends the stored long-term
 * token to the backend, blocks for the reply and saves the new temporary token with its expiry
 * time. requestUserData refreshes on the calling thread once the stored expiry has passed. A
 * long-term token must be saved first; without one no refresh happens.
 */
package org.vosk.demo.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.vosk.demo.bean.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TokenManager {
    private static final String TAG = "TokenManager";
    private static final String PREFS_NAME = "token_prefs";
    private static final String KEY_LONG_TERM_TOKEN = "long_term_token";
    private static final String KEY_TEMP_TOKEN = "temp_token";
    private static final String KEY_TEMP_TOKEN_EXPIRE = "temp_token_expire";
    /**
     * When this is null or shut down, no refresh task is running. startTokenRefreshTask checks
     * this to avoid creating a second executor.
     */
    private ScheduledExecutorService scheduler;
    private SharedPreferences encryptedPrefs;
    private SharedPreferences prefs;
    private Context context;

    public TokenManager(Context context) {
        this.context = context.getApplicationContext();
        try {
            // getOrCreate makes the master key in the Android keystore on first use and reuses it
            // afterwards.
            encryptedPrefs = EncryptedSharedPreferences.create(
                    "secret_prefs",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            e.printStackTrace();
            // 回退到普通 SharedPreferences
            encryptedPrefs = context.getSharedPreferences("secret_prefs", Context.MODE_PRIVATE);
        }
        // prefs is the one handle that every getter and setter uses, whichever branch ran above.
        prefs = encryptedPrefs;
    }

    // 启动定时任务，每5分钟自动刷新临时token
    public void startTokenRefreshTask() {
        if (scheduler != null && !scheduler.isShutdown()) return;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // A fixed delay is counted from the end of each run, so a slow blocking request pushes the
        // next refresh later instead of overlapping it.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refreshTempToken();
            }
        }, 0, 5, TimeUnit.MINUTES);
    }

    // 停止定时任务
    public void stopTokenRefreshTask() {
        if (scheduler != null) {
            // shutdownNow interrupts a run in progress, which can abort its blocking request.
            // refreshTempToken then logs the failure and keeps the old token.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    // 获取长期token
    public String getLongTermToken() {
        return prefs.getString(KEY_LONG_TERM_TOKEN, null);
    }

    // 保存长期token
    public void saveLongTermToken(String token) {
        // apply writes to disk in the background, but a getter called right after already sees the
        // new value in memory.
        prefs.edit().putString(KEY_LONG_TERM_TOKEN, token).apply();
    }

    // 获取临时token
    public String getTempToken() {
        return prefs.getString(KEY_TEMP_TOKEN, null);
    }

    // 判断临时token是否有效
    public boolean isTempTokenValid() {
        // A missing expiry defaults to 0, so a token that was never fetched counts as invalid.
        long expire = prefs.getLong(KEY_TEMP_TOKEN_EXPIRE, 0);
        return System.currentTimeMillis() < expire;
    }

    // 私有方法：刷新临时token
    private void refreshTempToken() {
        String longToken = getLongTermToken();
        if (longToken == null) {
            Log.e(TAG, "No long term token, cannot refresh temp token");
            return;
        }
        try {
            String newTempToken = requestTempTokenFromServer(longToken);
            // Token and expiry go into one edit. A refresh at time T is valid until T plus 1800000
            // ms, and the 5-minute schedule keeps moving that point forward.
            prefs.edit()
                    .putString(KEY_TEMP_TOKEN, newTempToken)
                    .putLong(KEY_TEMP_TOKEN_EXPIRE, System.currentTimeMillis() + 1000 * 60 * 30) // 有效期30分钟
                    .apply();
            Log.i(TAG, "Temp token refreshed");
        } catch (Exception e) {
            Log.e(TAG, "Failed to refresh temp token", e);
        }
    }

    // 请求服务器获取临时token
    private String requestTempTokenFromServer(String longToken) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONObject mainObject = new JSONObject();
        jsonObject.put("longTermToken", longToken);
        mainObject.put("data", jsonObject);
        // Blocks the calling thread; a failed request throws, and refreshTempToken keeps the old token.
        String response = HttpClient.getInstance(context).postJson(
                "https://www.backend.example:443/v1/service/tempToken",
                mainObject.toJSONString())
                .blockingFirst();
        JSONObject responseObject = JSON.parseObject(response);
        // The token is read from data.tempToken. A reply without a data object throws here, so the
        // caller keeps the previous token. A data object without tempToken returns null, and that
        // null is stored.
        if (responseObject == null || responseObject.getJSONObject("data") == null) {
            throw new IllegalStateException("No temp token in the response");
        }
        return responseObject.getJSONObject("data").getString("tempToken");
    }

    // 业务请求前自动刷新token（如有需要）
    public void requestUserData() {
        // Runs on the caller's thread, so a refresh here blocks it for the whole request.
        if (!isTempTokenValid()) {
            Log.i(TAG, "Temp token expired, refreshing...");
            refreshTempToken();
        }
        String tempToken = getTempToken();
        if (tempToken == null) {
            Log.e(TAG, "No temp token available");
        }
    }
}
