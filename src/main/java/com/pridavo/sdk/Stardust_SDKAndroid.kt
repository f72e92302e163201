/*
 * The SDK's start: the game activity's lifecycle handed to the event bus, and mainSDKInit, which
 * starts the bus with every event source and the parts that poll on their own.
 */
package com.pridavo.sdk

import android.app.Activity
import android.content.Intent
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.OnActivityResultData
import com.pridavo.sdk.business.OnRequestPermissionResultData
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.ad.AppOpenAdHandler
import com.pridavo.sdk.business.ad.BannerManager
import com.pridavo.sdk.business.ad.InterstitialAdModule
import com.pridavo.sdk.business.ad.RewardVideoAd
import com.pridavo.sdk.business.charge.ChargeBonusHandler
import com.pridavo.sdk.business.charge.ChargeManager
import com.pridavo.sdk.business.charge.ChargeUnfinishManager
import com.pridavo.sdk.business.init.SdkInitHandler
import com.pridavo.sdk.business.init.init as initBlazeRemoteConfig
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent

object Stardust_SDKAndroid {
    /**
     * Touching Stardust_SDK starts the bus (mainSDKInit) if nothing did yet; OnCreate carries the
     * activity to the init handler.
     */
    @JvmStatic
    fun onCreate(activity: Activity) {
        Stardust_SDK.initialize()
        sendEvent(EventCode.OnCreate.ordinal, activity, true)
        initBlazeRemoteConfig()
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        sendEvent(EventCode.OnResume.ordinal, activity, true)
    }

    // Nothing in the SDK listens to pause, stop or destroy: the heartbeat follows the activities
    // through its own lifecycle callbacks.
    @JvmStatic
    fun onPause(activity: Activity) {
    }

    @JvmStatic
    fun onStop() {
    }

    @JvmStatic
    fun onDestroy() {
    }

    /**
     * Every result goes to the activity-result receivers; a request code bound to a function
     * handler (SdkHelper.putCode) also reaches that handler.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = OnActivityResultData(requestCode, resultCode, data)
        sendEvent(ResultCodes.sessionCodeOne, result, true)
        SdkHelper.codeMap[requestCode]?.let { sendEvent(it, result, true) }
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        SdkHelper.secondaryCodeMap[requestCode]?.let {
            sendEvent(it, OnRequestPermissionResultData(requestCode, permissions, grantResults), true)
        }
    }
}

/**
 * Runs once, from Stardust_SDK's first use, on the main thread: requests and events sent before
 * this wait in the bus and run once it has started.
 */
internal fun mainSDKInit() {
    getBus().start(
        SdkInitHandler(),
        LoginModule.instance,
        ChargeManager(),
        RewardVideoAd(),
        InterstitialAdModule(),
        AppOpenAdHandler(),
        BannerManager(),
        *SdkDefaultsKt.createHandlers()
    )
    ChargeUnfinishManager.start()
    ChargeBonusHandler.start()
}
