// Stand-in for the ad SDK (not served by any registry): mediation privacy choices.
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig {
    public boolean isLimitPersonalAds() { return false; }
    public boolean isProgrammaticRecommend() { return true; }
}
