// Stand-in for the ad SDK (not served by any registry): which ad to load.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    public static class Builder {
        public Builder setCodeId(String id) { return this; }
        public Builder setOrientation(int o) { return this; }
        public Builder setMediationAdSlot(MediationAdSlot m) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}
