// Stand-in for the ad SDK (not served by any registry): settings for TTAdSdk.init.
package com.bytedance.sdk.openadsdk;

public class TTAdConfig {
    public static class Builder {
        public Builder appId(String v) { return this; }
        public Builder appName(String v) { return this; }
        public Builder useMediation(boolean v) { return this; }
        public Builder debug(boolean v) { return this; }
        public Builder themeStatus(int v) { return this; }
        public Builder supportMultiProcess(boolean v) { return this; }
        public Builder customController(TTCustomController v) { return this; }
        public TTAdConfig build() { return new TTAdConfig(); }
    }
}
