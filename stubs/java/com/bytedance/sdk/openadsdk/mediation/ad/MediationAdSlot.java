// Stand-in for the ad SDK (not served by any registry): mediation options of an ad slot.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    public static class Builder {
        public Builder setMuted(boolean v) { return this; }
        public Builder setRewardName(String v) { return this; }
        public Builder setRewardAmount(int v) { return this; }
        public MediationAdSlot build() { return new MediationAdSlot(); }
    }
}
