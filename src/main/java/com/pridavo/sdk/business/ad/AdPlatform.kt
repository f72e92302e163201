/*
 * Groups one ad source's interstitial, rewarded and banner loaders and decides from remote config
 * whether the source is on.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.business.init.RemoteConfig

abstract class AdPlatform {

    abstract fun preload(source: Int)

    open fun applyConfig(configGet: (String) -> String) {

    }

    abstract val interstitialLoader: AdLoader?

    abstract val rewardedLoader: AdLoader?

    abstract val bannerLoader: BannerAdLoader

    open val uniqueId: String = AppConfig.crashProvider

    /**
     * When isDisableSwitch is true, "ad_x_disable" must not be "1"; otherwise "ad_x_enable" must
     * equal "1", here with uniqueId "x".
     */
    val isEnabled: Boolean
        get() = if (isDisableSwitch) {
            RemoteConfig.getConfig("ad_${uniqueId}_disable") != "1"
        } else {
            RemoteConfig.getConfig("ad_${uniqueId}_enable") == "1"
        }

    open val isDisableSwitch = false
}
