package org.vosk.demo.utils;

/**
 * The app's one copy of what the backend last said about this device, and the minutes used
 * since the last report. Until the first report the time counts as used up.
 */
public class GlobalDataStore {
    private static final GlobalDataStore INSTANCE = new GlobalDataStore();

    private volatile String token;
    private volatile boolean expired = true;
    private volatile int status;
    private volatile boolean showAds;
    private volatile long timeMinutesRemaining;
    private volatile long usedTime;

    private GlobalDataStore() {
    }

    public static GlobalDataStore getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public long getTimeMinutesRemaining() {
        return timeMinutesRemaining;
    }

    public void setTimeMinutesRemaining(long timeMinutesRemaining) {
        this.timeMinutesRemaining = timeMinutesRemaining;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }
}
