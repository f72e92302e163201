// Stand-in for AppLovin MAX's ad classes (plain): a load succeeds on the main looper (no fill for the units max.nofill lists), a show of a loaded ad runs display, revenue, reward and close in order.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

private val main = Handler(Looper.getMainLooper())

/** What the full-screen formats share: one loaded ad at a time, used up by its show. */
abstract class MaxFullscreenAd(private val adUnitId: String) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loaded: MaxAd? = null

    val isReady: Boolean
        get() = loaded != null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun loadAd() {
        main.post {
            // no fill for the units the system property max.nofill lists (comma-separated)
            if (adUnitId in System.getProperty("max.nofill", "").split(",")) {
                listener?.onAdLoadFailed(adUnitId, MaxError("no fill"))
                return@post
            }
            val ad = MaxAd(adUnitId)
            loaded = ad
            listener?.onAdLoaded(ad)
        }
    }

    fun showAd(placement: String?, customData: String?, activity: Activity?) {
        main.post {
            val ad = loaded
            if (ad == null) {
                listener?.onAdDisplayFailed(MaxAd(adUnitId), MaxError("ad not ready"))
                return@post
            }
            loaded = null
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward())
            listener?.onAdHidden(ad)
        }
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId) {
    fun showAd(placement: String?, customData: String?) = showAd(placement, customData, null)
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId) {
    companion object {
        private val instances = mutableMapOf<String, MaxRewardedAd>()

        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd =
            instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

/** A banner view; it loads like the full-screen ads and shows wherever it is added. */
class MaxAdView(private val adUnitId: String, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null
    private var customData: String? = null

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun setCustomData(customData: String?) {
        this.customData = customData
    }

    fun loadAd() {
        main.post { listener?.onAdLoaded(MaxAd(adUnitId)) }
    }
}
