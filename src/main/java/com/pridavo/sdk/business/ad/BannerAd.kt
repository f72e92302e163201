/*
 * Banner counterpart of AdPad, tied to the BannerAdLoader that produced it. It reports its own
 * freshness and ecpm, and its ecpm hint methods do nothing unless overridden.
 */
package com.pridavo.sdk.business.ad

abstract class BannerAd(val platform: BannerAdLoader) {
    val adName: String
        get() = platform.name

    abstract fun isStale(timeTillNow: Long): Boolean

    /**
     * By default this gives the opposite of isStale.
     */
    open fun isFresh(timeTillNow: Long): Boolean = !isStale(timeTillNow)

    abstract val ecpm: Double
    abstract val network: String

    open fun onFirstEcpmHint(ecpm: Double, firstName: String) {

    }

    open fun onSecondEcpmHint(ecpm: Double, secondName: String) {

    }

}
