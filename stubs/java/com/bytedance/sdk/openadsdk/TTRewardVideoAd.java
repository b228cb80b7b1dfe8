// Stand-in for the ad SDK (not served by any registry): a loaded reward-video ad.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public interface TTRewardVideoAd {
    void setRewardAdInteractionListener(RewardAdInteractionListener l);
    void showRewardVideoAd(Activity a);
    MediationBaseManager getMediationManager();

    /**
     * The stub's ad fires only onAdShow, onVideoComplete, onRewardArrived and onAdClose.
     */
    interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean ok, int amount, String name, int code, String msg);
        void onSkippedVideo();
        void onRewardArrived(boolean ok, int type, Bundle extra);
    }
}
