package com.pridavo.sdk.business.ad1.max

import com.pridavo.sdk.business.ad.AdInfo
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPlatform
import com.pridavo.sdk.business.ad.BannerAdLoader
import com.pridavo.sdk.common.util.currentTimeMillis

/**
 * The AppLovin MAX platform: interstitials through MaxInterstitialPlatform, rewarded ads through
 * MaxRewardedPlatform, banners through MaxBannerLoader.
 */
object MaxPlatform : AdPlatform() {
    fun getSourceName(): String = "max"

    override val interstitialLoader: AdLoader get() = MaxInterstitialPlatform.instance
    override val rewardedLoader: AdLoader get() = MaxRewardedPlatform.instance
    override val bannerLoader: BannerAdLoader get() = MaxBannerLoader.instance

    /** Starts loading an interstitial and a rewarded ad, so the first show finds one ready. */
    override fun preload(source: Int) {
        interstitialLoader.load(currentTimeMillis(), AdInfo("3"), null)
        rewardedLoader.load(currentTimeMillis(), AdInfo("6"), null)
    }
}
