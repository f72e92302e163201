package com.pridavo.sdk.business.ad

import android.app.Activity
import android.os.Looper
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.dispatchNow
import com.pridavo.sdk.common.event.getBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the process bus with the ad sources as mainSDKInit does (once per process), sets the
 * activity and fires Init, which the ad handlers wait for.
 */
object AdTestBus {
    fun start(): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdContext.initWithActivity(activity)
        if (!getBus().hasListeners(EventCode.AdRewardShow.ordinal)) {
            getBus().start(RewardVideoAd(), InterstitialAdModule(), AppOpenAdHandler(), BannerManager())
        }
        dispatchNow(EventCode.Init.ordinal, null)
        return activity
    }

    /** Runs the main looper until [get] gives a value. */
    fun <T> await(get: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    /** Sends a show event as the SDK does and waits for its answer (code, message). */
    fun show(code: Int, pname: String, preloaded: Boolean = false): Pair<Int, String> {
        var answer: Pair<Int, String>? = null
        dispatchNow(code, AdCallback(pname, { ret, msg, _ -> answer = ret to msg }, preloaded))
        return await { answer }
    }
}
