// Stand-in for the ad SDK (not served by any registry): eCPM details of a shown ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationAdEcpmInfo {
    String getEcpm();
    String getSdkName();
    String getSlotId();
}
