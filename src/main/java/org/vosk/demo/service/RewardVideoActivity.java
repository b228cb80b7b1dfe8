/*
 * Shows a rewarded video ad as soon as the screen opens and, on most outcomes, asks the server to
 * refresh the usage data held in GlobalDataStore. onCreate initializes and starts the ad SDK,
 * requests permissions through TTAdManagerHolder, then loads a reward video that is shown once it
 * is cached. Five outcomes call fetchKeys: SDK start failure, load error, playback completion,
 * playback error and a valid reward. fetchKeys posts the device ID and IP address, then copies the
 * reply's expiry flag, token, status, ad flag and remaining minutes into the shared store.
 */
package org.vosk.demo.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import org.vosk.demo.R;
import org.vosk.demo.bean.HttpClient;
import org.vosk.demo.config.TTAdManagerHolder;
import org.vosk.demo.utils.GlobalDataStore;
import org.vosk.demo.utils.IpAddressUtil;
import org.vosk.demo.utils.UniqueIDGenerator;

public class RewardVideoActivity extends Activity {
    /**
     * Assigned in onCreate after SDK init and before the ad load; read by the load error toast and
     * by fetchKeys for the device ID.
     */
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_video);

        initViews();
        // The SDK is initialized before loadRewardAd asks TTAdSdk for its ad manager.
        initMediationAdSdk(this);
        Toast.makeText(this,"如果没有对应app，只需要点击进入到应用商店后待几秒即可",Toast.LENGTH_LONG).show();
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        context = this;
        // Loading starts at once; showing waits for the cached callback.
        loadRewardAd(RewardVideoActivity.this);
    }
    private void initMediationAdSdk(Context context) {
        // 穿山甲
        TTAdSdk.init(context, buildConfig(context));
        // Success needs no action because loading was already requested from onCreate.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {

            }

            @Override
            public void fail(int code, String msg) {
                // A failed SDK start sends the same server request as a watched ad.
                fetchKeys();
                Toast.makeText(context, "广告加载失败，送你10分钟使用时间", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Mediation is on and debug output off; the custom controller decides which device data the
     * SDK may read.
     */
    private TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .appName("实时字幕")
                .useMediation(true)
                .debug(false)
                .themeStatus(0)
                .supportMultiProcess(false)
                .customController(getTTCustomController())
                .build();
    }

    /**
     * Every permission query answers true and personalized ads are not limited, so the SDK may use
     * Wi-Fi state, phone state, external storage, location and Android ID.
     */
    private TTCustomController getTTCustomController() {
        return new TTCustomController() {
            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }

            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }
                };
            }

        };
    }

    /**
     * The reward name and amount go to the mediation slot only; fetchKeys sends none of these
     * values.
     */
    private AdSlot buildRewardAdSlot(){
        return new AdSlot.Builder()
                .setCodeId("YOUR_CODE_ID")
                .setOrientation(1)
                .setMediationAdSlot(new MediationAdSlot.Builder().setMuted(false).setRewardName("20分钟使用时间").setRewardAmount(1).build())
                .build();
    }
    // 加载激励视频
    private void loadRewardAd(Activity act) {
        // 创建TTAdNative对象
        TTAdSdk.getAdManager().createAdNative(act).loadRewardVideoAd(buildRewardAdSlot(),new TTAdNative.RewardVideoAdListener() {

            // A load failure still calls fetchKeys, so the user gets the same server request as
            // after watching.
            @Override
            public void onError(int code, String message) {
                fetchKeys();
                Toast.makeText(context, "广告加载失败，送你20分钟使用时间", Toast.LENGTH_SHORT).show();
            }

            // Nothing is shown here; playback waits until the media is cached.
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoCached() {

            }

            // Only this cached callback, the one carrying the ad, starts playback; the variant
            // without arguments does nothing.
            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                showRewardAd(act,ad);
            }

        });
    }

    private void showRewardAd(Activity act, TTRewardVideoAd ttRewardVideoAd) {
        // Returns without showing anything if either the activity or the ad is missing.
        if (act == null || ttRewardVideoAd == null) {
            return;
        }
        // The listener is attached before showRewardVideoAd so that no playback callback is
        // missed.
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // 广告展示时读取ecpm信息
                MediationBaseManager manager =  ttRewardVideoAd.getMediationManager();
                if (manager != null) {
                    if (manager.getShowEcpm() !=  null) {
                        MediationAdEcpmInfo showEcpm = manager.getShowEcpm();
                        showEcpm.getEcpm(); // 原始ecpm
                        showEcpm.getSdkName();// 展示此次广告的sdk Name
                        showEcpm.getSlotId();// 代码位 Id

                    }
                }
            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {

            }
            // Completion alone triggers the server request, even if no reward is verified.
            @Override
            public void onVideoComplete() {
                Toast.makeText(act, "播放完成", Toast.LENGTH_SHORT).show();
                fetchKeys();
            }

            @Override
            public void onVideoError() {
                Toast.makeText(act, "播放错误", Toast.LENGTH_SHORT).show();
                fetchKeys();

            }

            @Override
            public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) {

            }

            @Override
            public void onSkippedVideo(){

            }

            // An invalid reward shows nothing and sends no request.
            @Override
            public void onRewardArrived( boolean isRewardValid, int rewardType, Bundle extraInfo ){
                if( isRewardValid ){
                    Toast.makeText(act, "播放完成,获得奖励", Toast.LENGTH_SHORT).show();
                    fetchKeys();
                }
            }

        });
        ttRewardVideoAd.showRewardVideoAd(act);
    }

    /**
     * Builds a body of the form {"data":{"androidId","ipAddress","version"}} and posts it; the
     * result is handled asynchronously in the subscribe callbacks.
     */
    private void fetchKeys() {
        String ip  = IpAddressUtil.getLocalIpAddress(this);
// 获取全局数据存储实例
        GlobalDataStore data = GlobalDataStore.getInstance();
        JSONObject dataObj = new JSONObject();

        dataObj.put("androidId", UniqueIDGenerator.getUniqueID(context));
// 获取不到IP地址时使用默认地址
        if(ip == null) {
            // A fixed local address is sent when none can be read.
            ip = "192.168.1.1";
        }
        dataObj.put("ipAddress", ip);
        dataObj.put("version", "1.9.6");
// 将data对象包装到另一个JSONObject中
        JSONObject body = new JSONObject();
        body.put("data", dataObj);
// 将整个body对象转换为JSON字符串
        String jsonString = body.toJSONString();
        // 使用封装好的工具类发送请求
        HttpClient.getInstance(this)
                .postJson("https://api.translate.example:443/v1/service/realTimeTranslateWatchedAds", jsonString)
                .subscribe(response -> {
                    // Each field of the reply overwrites the matching value in the shared store,
                    // which SaucWebSocketDemo reads for the API token and the expiry flag.
                    JSONObject keys = JSON.parseObject(response);
                    Log.i("KeyFetchScheduler", "请求成功");
                    data.setExpired(keys.getBoolean("expired"));
                    data.setToken(keys.getString("token"));
                    data.setStatus(keys.getInteger("status"));
                    data.setShowAds(keys.getBoolean("showAds"));
                    data.setTimeMinutesRemaining(keys.getLong("timeMinutesRemaining"));
                }, e -> Log.e("KeyFetchScheduler", "请求失败", e));
    }
    private void initViews() {

    }

}
