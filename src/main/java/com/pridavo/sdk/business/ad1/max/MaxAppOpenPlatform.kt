/*
 * Loads and shows MAX app-open ads through one lazily built singleton. The first requestLoad
 * creates the MaxAppOpenAd on the application context, together with a MaxAdListenerBase whose
 * readiness probe reads that ad. Later requests reuse both and only replace the load callback
 * before loadAd. doLoad puts the show session in the listener and shows the ad only when it
 * reports ready; otherwise the session gets an error at once.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxAppOpenAd
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ad.AdInfo
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPad
import com.pridavo.sdk.business.ad.AdShowSession
import com.pridavo.sdk.common.AdContext

/**
 * MAX app-open ads, loaded and shown like the interstitial through one shared ad and listener.
 */
class MaxAppOpenPlatform private constructor() : AdLoader() {
    private var appOpenAd: MaxAppOpenAd? = null
    private var adListener: MaxAdListenerBase? = null
    /**
     * This is read once at construction. If it is empty, every requestLoad fails without creating
     * an ad.
     */
    private val unionId: String = ApiUrls.appConfigLazy.value.appOpenId
    private val sourceName: String = MaxPlatform.getSourceName()

    override val unionName: String get() = unionId

    override val name: String get() = sourceName

    override fun requestLoad(fn: (AdPad?, Throwable?) -> Unit) {
        if (unionId.isEmpty()) {
            fn(null, Exception("unionId empty"))
            return
        }
        if (appOpenAd == null) {
            // The first request needs AdContext.activity to be set, or the non-null assertion
            // throws.
            appOpenAd = MaxAppOpenAd(unionId, AdContext.activity!!.applicationContext)
            adListener = MaxAdListenerBase(this) { appOpenAd!!.isReady }
            appOpenAd!!.setRevenueListener(adListener!!)
            appOpenAd!!.setListener(adListener!!)
        }
        adListener!!.loadCallback.value = fn
        appOpenAd!!.loadAd()
    }

    override fun doLoad(ad: AdInfo, pad: AdPad, listener: AdShowSession) {
        if (appOpenAd != null && appOpenAd!!.isReady) {
            adListener!!.showSession.value = listener
            // No activity is passed here, unlike the interstitial and rewarded shows.
            appOpenAd!!.showAd(listener.pname, ad.buildKey())
        } else {
            listener.onShowError(Exception("not ready yet"))
        }
    }

    companion object {
        val instance: MaxAppOpenPlatform by lazy { MaxAppOpenPlatform() }
    }
}
