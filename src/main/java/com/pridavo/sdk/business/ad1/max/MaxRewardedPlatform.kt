/*
 * Loads and shows MAX rewarded ads through one shared AdLoader instance, mirroring the
 * interstitial flow. The first requestLoad obtains a MaxRewardedAd for the unit id and attaches a
 * MaxRewardedListener as both revenue and ad listener. Each later request only swaps the load
 * callback and calls loadAd. doLoad hands the show session to the listener, so reward and display
 * events reach it. It then shows the ad, or reports "not ready yet" to the session when no ad is
 * ready.
 */
package com.pridavo.sdk.business.ad1.max

import android.content.Context
import com.applovin.mediation.ads.MaxRewardedAd
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ad.AdInfo
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPad
import com.pridavo.sdk.business.ad.AdShowSession
import com.pridavo.sdk.common.AdContext

/**
 * MAX 激励广告入口平台。
 */
class MaxRewardedPlatform private constructor() : AdLoader() {
    private var rewardedAd: MaxRewardedAd? = null
    private var adListener: MaxRewardedListener? = null
    /**
     * An empty rewarded unit id makes requestLoad return an error to the callback straight away.
     */
    private val unionId: String = ApiUrls.appConfigLazy.value.rewardedId
    private val sourceName: String = MaxPlatform.getSourceName()

    override val unionName: String get() {
        return unionId
    }

    override val name: String get() {
        return sourceName
    }

    override fun requestLoad(fn: (AdPad?, Throwable?) -> Unit) {
        if (unionId.isEmpty()) {
            fn(null, Exception("unionId empty"))
            return
        }
        // The ad is created once; repeated requests keep the same ad and listener.
        if (rewardedAd == null) {
            val context = (if (AdContext.currentActivity() is Context) AdContext.activity as Context
            else AdContext.activity!!.applicationContext)
            rewardedAd = MaxRewardedAd.getInstance(unionId, context)
            adListener = MaxRewardedListener(this) { isRewardedReady(this) }
            rewardedAd!!.setRevenueListener(adListener!!)
            rewardedAd!!.setListener(adListener!!)
        }
        // Replaces the previous callback, so only the latest request is told the load result.
        adListener!!.loadCallback.value = fn
        rewardedAd!!.loadAd()
    }

    override fun doLoad(ad: AdInfo, pad: AdPad, listener: AdShowSession) {
        if (rewardedAd != null && rewardedAd!!.isReady) {
            // The listener needs the session before the show starts, so onUserRewarded can
            // schedule the reward on it.
            adListener!!.showSession.value = listener
            rewardedAd!!.showAd(listener.pname, ad.buildKey(), AdContext.currentActivity())
        } else {
            listener.onShowError(Exception("not ready yet"))
        }
    }

    companion object {
        /** 惰性单例。 */
        private val lazyInstance: Lazy<MaxRewardedPlatform> = lazy { newInstance() }
        /** 获取单例。 */
        val instance: MaxRewardedPlatform by lazyInstance

        private fun newInstance(): MaxRewardedPlatform {
            return MaxRewardedPlatform()
        }

        /**
         * This is valid only once requestLoad has assigned rewardedAd.
         */
        private fun isRewardedReady(platform: MaxRewardedPlatform): Boolean {
            return platform.rewardedAd!!.isReady
        }
    }
}
