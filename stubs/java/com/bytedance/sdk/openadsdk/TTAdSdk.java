// Stand-in for the ad SDK (not served by any registry): entry point; serves blank ads at once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    private static TTAdConfig config;

    public static void init(Context c, TTAdConfig cfg) { config = cfg; }

    public static void start(Callback cb) {
        if (config == null) cb.fail(-1, "init not called");
        else cb.success();
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            public void requestPermissionIfNecessary(Context c) { }
            public TTAdNative createAdNative(Context c) {
                // Loading calls back at once, on the caller's thread, with a blank ad that needs
                // no network, whereas the real SDK loads ads asynchronously.
                return (slot, l) -> {
                    BlankAd ad = new BlankAd();
                    l.onRewardVideoAdLoad(ad);
                    l.onRewardVideoCached();
                    l.onRewardVideoCached(ad);
                };
            }
        };
    }

    private static final class BlankAd implements TTRewardVideoAd {
        private RewardAdInteractionListener l;

        public void setRewardAdInteractionListener(RewardAdInteractionListener l) { this.l = l; }
        public MediationBaseManager getMediationManager() { return () -> null; }

        public void showRewardVideoAd(Activity a) {
            if (l == null) return;
            l.onAdShow();
            l.onVideoComplete();
            l.onRewardArrived(true, 0, new Bundle());
            l.onAdClose();
        }
    }
}
