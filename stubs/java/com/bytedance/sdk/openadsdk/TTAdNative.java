// Stand-in for the ad SDK (not served by any registry): loads reward-video ads.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {
    void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l);

    interface RewardVideoAdListener {
        void onError(int code, String msg);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }
}
