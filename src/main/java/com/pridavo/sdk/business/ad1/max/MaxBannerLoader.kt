/*
 * Loads MAX banners and places them in the shared banner container. Each requestLoad builds a new
 * MaxAdView on the current activity, with its own listener. That listener forwards only load
 * success or failure to the callback and ignores display, click and expand events. A loaded view
 * is wrapped in MaxBannerAd, which derives its eCPM from revenue and tracks its own age. showPad
 * adds that view to BannerHolder's container at the given position.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ad.BannerAd
import com.pridavo.sdk.business.ad.BannerAdLoader
import com.pridavo.sdk.business.ad.BannerHolder
import com.pridavo.sdk.business.ad.BannerManager.AdPosition
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.util.currentTimeMillis

/**
 * MAX banners: each load builds a MaxAdView, a loaded one is placed in the banner container.
 */
class MaxBannerLoader private constructor() : BannerAdLoader() {
    override val name: String = MaxPlatform.getSourceName()
    override val union: String = ApiUrls.appConfigLazy.value.bannerId

    override fun requestLoad(callback: (BannerAd?, Throwable?) -> Unit) {
        if (union.isEmpty()) {
            callback(null, Exception("unionId empty"))
            return
        }
        val view = MaxAdView(union, AdContext.activity!!)
        view.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) = callback(MaxBannerAd(this@MaxBannerLoader, view, ad), null)
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) = callback(null, Exception(error.message))
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdClicked(ad: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
        })
        // describeKey() is attached as custom data before loadAd, so it goes with this request.
        view.setCustomData(describeKey())
        view.loadAd()
    }

    override fun showPad(pad: BannerAd, position: AdPosition) {
        // The cast holds only for pads built by this loader's requestLoad.
        BannerHolder.bannerContainer.addView((pad as MaxBannerAd).view, position)
    }

    /** A loaded banner, usable for 20 minutes; its eCPM is read like a full-screen ad's. */
    class MaxBannerAd(loader: BannerAdLoader, val view: MaxAdView, maxAd: MaxAd) : BannerAd(loader) {
        private val loadedAt = currentTimeMillis()
        /**
         * Revenue is per impression, so a revenue of 0.002 gives an eCPM of 2.0. Any other
         * precision value counts as 0.
         */
        override val ecpm: Double = when (maxAd.revenuePrecision) {
            "exact", "estimated", "publisher_defined" -> maxAd.revenue * 1000
            else -> 0.0
        }
        override val network: String = maxAd.networkName

        /**
         * 20 * 60 * 1000 is 1,200,000 ms. A banner loaded at t=0 is stale from exactly t=1,200,000
         * on.
         */
        override fun isStale(timeTillNow: Long): Boolean = loadedAt + 20 * 60 * 1000 <= timeTillNow
    }

    companion object {
        val instance: MaxBannerLoader by lazy { MaxBannerLoader() }
    }
}
