package com.pridavo.sdk

import com.pridavo.sdk.business.abtest.AbtestBusinessHandler
import com.pridavo.sdk.business.ad.AppOpenAdHandler
import com.pridavo.sdk.business.ad.BannerManager
import com.pridavo.sdk.business.ad.InterstitialAdModule
import com.pridavo.sdk.business.ad.RewardVideoAd
import com.pridavo.sdk.business.charge.ChargeManager
import com.pridavo.sdk.business.init.SdkInitHandler
import com.pridavo.sdk.business.leaderboard.LeaderboardBusinessHandler
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.business.login1.TransferBusinessHandler
import com.pridavo.sdk.business.push.CustomerEventBusinessHandler
import com.pridavo.sdk.common.event.getBus

/**
 * Runs once, from Stardust_SDK's first use, on the main thread: starts the bus with every event
 * source. Requests and events sent before this wait in the bus and run once it has started.
 */
internal fun mainSDKInit() {
    getBus().start(
        SdkInitHandler(), LoginModule.instance, ChargeManager(), RewardVideoAd(), InterstitialAdModule(),
        AppOpenAdHandler(), BannerManager(), *SdkDefaults.createHandlers(),
        LeaderboardBusinessHandler(), AbtestBusinessHandler(), CustomerEventBusinessHandler(), TransferBusinessHandler()
    )
}
