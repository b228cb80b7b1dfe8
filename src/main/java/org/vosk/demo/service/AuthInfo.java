/*
 * Mutable holder with no checks: each token stays null and each expiry stays 0 until its setter
 * runs. The tests copy these values into TokenStore under the keys access_token and refresh_token.
 */
package org.vosk.demo.service;

/** The tokens a login or refresh gives, with their expiry times in epoch milliseconds. */
public class AuthInfo {
    private String accessToken;
    /**
     * Kept in the same clock as System.currentTimeMillis(), so a value at or below the current
     * time counts as expired once the token is stored.
     */
    private long accessTokenExpiredTime;
    private String refreshToken;
    private long refreshTokenExpiredTime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessTokenExpiredTime() {
        return accessTokenExpiredTime;
    }

    public void setAccessTokenExpiredTime(long accessTokenExpiredTime) {
        this.accessTokenExpiredTime = accessTokenExpiredTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getRefreshTokenExpiredTime() {
        return refreshTokenExpiredTime;
    }

    public void setRefreshTokenExpiredTime(long refreshTokenExpiredTime) {
        this.refreshTokenExpiredTime = refreshTokenExpiredTime;
    }
}
