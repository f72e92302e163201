/*
 * Bridges MAX callbacks to the SDK's loader and show session. A load result is wrapped in a
 * MaxAdWrapper and passed to whatever callback is stored. Display, revenue, click, hide and
 * display-failure events go to whatever session is stored, and all but hide and display failure
 * carry a ShownAdRecord. The owning platform sets both atomic slots before it calls loadAd or
 * showAd. An event that arrives while its slot is null is dropped.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPad
import com.pridavo.sdk.business.ad.ShownAdRecord
import com.pridavo.sdk.business.ad.AdShowSession
import kotlinx.atomicfu.atomic

/**
 * One listener per MAX ad: a load result goes to the latest [loadCallback], the display, revenue,
 * click, close and show failure of a show go to the current [showSession].
 */
open class MaxAdListenerBase(
    private val handler: AdLoader, private val isReady: () -> Boolean
) : MaxAdListener, MaxAdRevenueListener {
    /**
     * Each request overwrites this slot, so only the most recent caller hears a load result.
     */
    val loadCallback = atomic<((AdPad?, Throwable?) -> Unit)?>(null)
    val showSession = atomic<AdShowSession?>(null)

    override fun onAdLoaded(ad: MaxAd) {
        loadCallback.value?.invoke(MaxAdWrapper(handler, ad, isReady), null)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loadCallback.value?.invoke(null, Exception(error.message))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        showSession.value?.reportView(record(ad))
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        showSession.value?.reportFill(record(ad))
    }

    override fun onAdClicked(ad: MaxAd) {
        showSession.value?.reportClick(record(ad))
    }

    /**
     * Hiding does not end the session here; it only asks the session to schedule its close.
     */
    override fun onAdHidden(ad: MaxAd) {
        showSession.value?.scheduleClose()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        showSession.value?.onShowError(Exception(error.message))
    }

    /**
     * The loader's unionName fills the unit slot, and the MAX network name becomes the record's
     * unionName. The eCPM is read through a new MaxAdWrapper around the same ad.
     */
    private fun record(ad: MaxAd) = ShownAdRecord(
        handler.name, handler.unionName, ad.networkName, ad.networkPlacement,
        MaxAdWrapper(handler, ad, isReady).ecpm, ad.revenuePrecision
    )
}
