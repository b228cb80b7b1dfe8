/*
 * Gets authentication data from a backend over HTTP and keeps the access token current using
 * TokenStore. loginOrSignUp posts a login token and IP address inside a "data" wrapper and returns
 * the parsed AuthInfo. getAccessToken returns the stored token, refreshes an "expired" one and
 * saves both new tokens, or returns "login" when a fresh login is needed. Both requests call
 * blockingSubscribe and then read a holder, so they return null when the request fails or the
 * reply has no "data" object.
 */
package org.vosk.demo.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

import org.vosk.demo.bean.HttpClient;
import org.vosk.demo.utils.TokenStore;

public class LoginOrSignUpService {
    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes.
     */
    private static final long INTERVAL_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;

    public LoginOrSignUpService(Context context) {
        // Keeping the application context means a passed Activity is not held for the life of this
        // service.
        this.context = context.getApplicationContext();
    }

    public AuthInfo loginOrSignUp(String loginToken, String ipAddress) {
        Log.e("loginOrSignUp", "\u5f00\u59cb\u8bf7\u6c42\u540e\u7aef\u4e86");

        JSONObject jsonObject = new JSONObject();
        JSONObject mainObject = new JSONObject();
        jsonObject.put("loginToken", loginToken);
        jsonObject.put("ipAddress", ipAddress);
        // The body has the shape {"data":{"loginToken":…,"ipAddress":…}}.
        mainObject.put("data", jsonObject);
        // A lambda cannot assign a local variable, so the handler stores the result in this
        // holder.
        AtomicReference<AuthInfo> authInfo = new AtomicReference<>();

        HttpClient.getInstance(context).postJson(
                "https://www.backend.example:443/v1/service/logins",
                mainObject.toJSONString())
                .blockingSubscribe(
                        response -> {
                            JSONObject responseObject = JSON.parseObject(response);

                            if (responseObject == null || responseObject.getJSONObject("data") == null) {
                                return;
                            }

                            String data = responseObject.getJSONObject("data").toJSONString();
                            // The "data" object is serialized again and then parsed into AuthInfo.
                            AuthInfo parsedData = JSON.parseObject(data, AuthInfo.class);

                            authInfo.set(parsedData);
                        },
                        throwable -> {
                            // Errors are only logged, so a failed request returns null rather than
                            // throwing.
                            Log.e("KeyFetchScheduler", "\u8bf7\u6c42\u5931\u8d25", throwable);
                        }
                );

        return authInfo.get();
    }

    /**
     * Returns one of three things: a usable access token, the string "login" when a new login is
     * required, or null when the refresh request fails or returns no data.
     */
    public String getAccessToken(String ipAddress) {
        String accessToken = TokenStore.getInstance().getToken("access_token");
        String userId = TokenStore.getInstance().getNormal("user_id");

        Log.i("loginOrSignUp", "\u73b0\u5728\u7684userId: " + userId);

        if (accessToken != null) {
            // TokenStore hands back the literal "expired" for a token past its expiry, and that
            // value triggers the refresh path.
            if (!"expired".equals(accessToken)) {
                return accessToken;
            } else {
                // An expired access token goes through the refresh request.
                String refreshToken = TokenStore.getInstance().getToken("refresh_token");
                Log.i("loginOrSignUp", "\u73b0\u5728\u7684refreshToken: " + (refreshToken != null ? "***" : "null"));

                // An expired refresh token cannot renew anything, so the caller must log in again.
                if ("expired".equals(refreshToken)) {
                    return "login";
                } else {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject mainObject = new JSONObject();
                    jsonObject.put("refreshToken", refreshToken);
                    jsonObject.put("ipAddress", ipAddress);
                    jsonObject.put("userId", userId);
                    mainObject.put("data", jsonObject);
                    AtomicReference<String> refreshedAccessToken = new AtomicReference<>();

                    HttpClient.getInstance(context).postJson(
                            "https://www.backend.example:443/v1/service/refreshToken",
                            mainObject.toJSONString())
                            .blockingSubscribe(
                                    response -> {
                                        JSONObject responseObject = JSON.parseObject(response);

                                        if (responseObject == null || responseObject.getJSONObject("data") == null) {
                                            return;
                                        }

                                        String data = responseObject.getJSONObject("data").toJSONString();
                                        AuthInfo authInfo = JSON.parseObject(data, AuthInfo.class);
                                        // Both new tokens are saved with their expiry times before
                                        // returning, so the next call returns the new access token
                                        // without a request.
                                        TokenStore.getInstance().saveToken("access_token", authInfo.getAccessToken(), authInfo.getAccessTokenExpiredTime());
                                        TokenStore.getInstance().saveToken("refresh_token", authInfo.getRefreshToken(), authInfo.getRefreshTokenExpiredTime());
                                        refreshedAccessToken.set(authInfo.getAccessToken());
                                    },
                                    throwable -> {
                                        Log.e("KeyFetchScheduler", "\u8bf7\u6c42\u5931\u8d25", throwable);
                                    }
                            );

                    // Stays null when the error handler ran or the reply lacked "data".
                    return refreshedAccessToken.get();
                }
            }
        } else {
            return "login"; // 没有accessToken就返回login
        }
    }

}
