// Stand-in for AppLovin MAX's ad, error, reward and listener types (plain; only the members the SDK calls).
package com.applovin.mediation

import kotlin.math.abs

/** A loaded ad of one unit; its revenue follows from the unit id, so different units rank apart. */
class MaxAd(val adUnitId: String) {
    val networkName: String = "AppLovin"
    val networkPlacement: String = adUnitId
    val revenue: Double = (abs(adUnitId.hashCode()) % 90 + 10) / 10000.0
    val revenuePrecision: String = "exact"
}

class MaxError(val message: String)

class MaxReward

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}
