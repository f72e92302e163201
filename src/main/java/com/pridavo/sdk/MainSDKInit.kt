package com.pridavo.sdk

import com.pridavo.sdk.business.abtest.AbtestBusinessHandler
import com.pridavo.sdk.business.leaderboard.LeaderboardBusinessHandler
import com.pridavo.sdk.business.push.CustomerEventBusinessHandler
import com.pridavo.sdk.common.event.getBus

/**
 * Runs once, from Stardust_SDK's first use, on the main thread: starts the bus with every event
 * source. Requests and events sent before this wait in the bus and run once it has started.
 */
internal fun mainSDKInit() {
    getBus().start(LeaderboardBusinessHandler(), AbtestBusinessHandler(), CustomerEventBusinessHandler())
}
