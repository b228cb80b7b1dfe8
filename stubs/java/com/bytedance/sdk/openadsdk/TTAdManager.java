// Stand-in for the ad SDK (not served by any registry): creates ad loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
    void requestPermissionIfNecessary(Context context);
}
