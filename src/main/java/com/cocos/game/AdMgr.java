package com.cocos.game;

import com.pridavo.sdk.Stardust_SDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward ads for the script: the result of a shown ad goes back as play_ad_result {code: 0 rewarded,
 * 1 not, adId}.
 */
public class AdMgr {
    private static final String TAG = "AdMgr";

    public static void initAd(String unionId) {
        Stardust_SDK.rewardAdPreload(unionId);
    }

    public static void showRewardAd(String unionId, String adId) {
        Stardust_SDK.rewardAdShow(unionId, adId, (int ret, String msg, String data) -> {
            LogUtil.i(TAG, "广告回调 ret=" + ret + "  msg=" + msg);
            JSONObject json = new JSONObject();
            try {
                json.put("code", ret == 1 ? 0 : 1);
                json.put("adId", adId);
            } catch (JSONException e) {
                LogUtil.e(TAG, "json封装错误： ", e);
            }
            JsJavaBridge.emitEvent("play_ad_result", json.toString());
        });
    }
}
