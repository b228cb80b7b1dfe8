// Stand-in for the ad SDK (not served by any registry): mediation info of an ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {
    MediationAdEcpmInfo getShowEcpm();
}
