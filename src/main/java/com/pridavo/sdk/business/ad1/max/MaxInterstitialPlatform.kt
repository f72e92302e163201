/*
 * Loads and shows MAX interstitial ads through one shared AdLoader instance. requestLoad creates
 * the MaxInterstitialAd and its MaxAdListenerBase once, then puts the caller's callback into the
 * listener before each loadAd, so the listener delivers the load result. doLoad later puts the
 * show session into the same listener and shows the ad only when the SDK reports it ready. If the
 * ad is not ready, the session gets an error at once. The ad and listener are shared state, so
 * requestLoad must have run before doLoad can show anything.
 */
package com.pridavo.sdk.business.ad1.max

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ad.AdInfo
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPad
import com.pridavo.sdk.business.ad.AdShowSession
import com.pridavo.sdk.common.AdContext

/**
 * MAX 插屏广告入口平台。
 */
class MaxInterstitialPlatform private constructor() : AdLoader() {
    private var interstitialAd: MaxInterstitialAd? = null
    private var adListener: MaxAdListenerBase? = null
    /**
     * Read once when the instance is built; an empty id makes every requestLoad fail without
     * creating an ad.
     */
    private val unionId: String = ApiUrls.appConfigLazy.value.interId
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
        // The ad and listener are built only on the first request; later requests reuse them, so
        // one listener serves every load and show.
        if (interstitialAd == null) {
            val context = if (AdContext.currentActivity() is Context) {
                AdContext.activity as Context
            } else {
                AdContext.activity!!.applicationContext
            }
            interstitialAd = MaxInterstitialAd(unionId, context)
            // The listener gets a probe that reads this platform's interstitialAd.isReady.
            adListener = MaxAdListenerBase(this) { isInterstitialReady(this) }
            interstitialAd!!.setRevenueListener(adListener!!)
            interstitialAd!!.setListener(adListener!!)
        }
        // This overwrites any earlier callback, so the listener keeps only the latest request's
        // callback.
        adListener!!.loadCallback.value = fn
        interstitialAd!!.loadAd()
    }

    override fun doLoad(ad: AdInfo, pad: AdPad, listener: AdShowSession) {
        if (interstitialAd != null && interstitialAd!!.isReady) {
            // The session is stored before showAd so that listener events raised during the show
            // reach it.
            adListener!!.showSession.value = listener
            interstitialAd!!.showAd(listener.pname, ad.buildKey(), AdContext.currentActivity())
        } else {
            listener.onShowError(Exception("not ready yet"))
        }
    }

    companion object {
        /** 惰性单例。 */
        private val lazyInstance: Lazy<MaxInterstitialPlatform> = lazy { newInstance() }
        /** 获取单例。 */
        val instance: MaxInterstitialPlatform by lazyInstance

        private fun newInstance(): MaxInterstitialPlatform {
            return MaxInterstitialPlatform()
        }

        /**
         * The non-null assertion holds only after requestLoad has created the ad.
         */
        private fun isInterstitialReady(platform: MaxInterstitialPlatform): Boolean {
            return platform.interstitialAd!!.isReady
        }
    }
}
