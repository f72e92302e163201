package com.pridavo.sdk.business.ad1.max

import com.pridavo.sdk.business.ad.AdInfo
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdUnit
import com.pridavo.sdk.business.ad.BannerAdLoader
import com.pridavo.sdk.common.util.currentTimeMillis

/**
 * The AppLovin MAX unit: interstitials through MaxInterstitialPlatform, rewarded ads through
 * MaxRewardedPlatform, banners through MaxBannerLoader.
 */
object MaxPlatform : AdUnit() {
    fun getSourceName(): String = "max"

    override val loader: AdLoader get() = MaxInterstitialPlatform.instance
    override val backupLoader: AdLoader get() = MaxRewardedPlatform.instance
    override val platform: BannerAdLoader get() = MaxBannerLoader.instance

    /** Starts loading an interstitial and a rewarded ad, so the first show finds one ready. */
    override fun preload(source: Int) {
        loader.load(currentTimeMillis(), AdInfo("3"), null)
        backupLoader.load(currentTimeMillis(), AdInfo("6"), null)
    }
}
