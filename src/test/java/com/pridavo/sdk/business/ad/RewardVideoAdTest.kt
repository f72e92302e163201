/*
 * Covers the rewarded flow over the event bus. A preload answers 1, and a show answers Success and
 * raises HeartbeatCounters.rewarded by one. A reload whose wrapper check returns false answers
 * AdFail. The second test pins MaxAdWrapper freshness: a ready ad is fresh and not stale at its
 * load time and is stale 21 minutes later, while a not-ready ad is not fresh even at load time.
 */
package com.pridavo.sdk.business.ad

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.HeartbeatCounters
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.ad.AdShowController.ShowingAdState
import com.pridavo.sdk.business.ad1.max.MaxAdWrapper
import com.pridavo.sdk.business.ad1.max.MaxRewardedPlatform
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.logger.GlobalLogger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class RewardVideoAdTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun rewardAdPreloadsShowsAndRewardsThenWithNoAdLoadedIsNotReady() {
        AdTestBus.start()
        var preloaded: Int? = null
        // postEvent carries a reply lambda, and preloaded stays null until the bus answers, which
        // await polls for.
        postEvent(EventCode.AdRewardPreload.ordinal, false) { ret: Int, _: String, _: String? -> preloaded = ret }
        assertEquals(1, AdTestBus.await { preloaded })

        // Read before the show so the assertion checks a rise of one rather than an absolute
        // count, since the singleton may hold counts from earlier tests.
        val rewarded = HeartbeatCounters.instance.rewarded
        val success = AppConfigLoader.getLocalizedText(TextKey.Success)
        assertEquals(1 to success, AdTestBus.show(EventCode.AdRewardShow.ordinal, "level_end"))
        assertEquals(rewarded + 1, HeartbeatCounters.instance.rewarded)

        // the shown ad is used up: showing without a new load is answered "not ready"
        val loader = MaxRewardedPlatform.instance
        val ad = AdInfo("6")
        var answer: Pair<Int, String>? = null
        // Maps the ad's id to its ShowingAdState, whose callback is the only place this answer is
        // recorded.
        val showings = mutableMapOf(ad.id to ShowingAdState({ ret, msg, _ -> answer = ret to msg }, false))
        loader.doLoad(ad, MaxAdWrapper(loader, MaxAd(loader.unionName)) { false }, AdShowSession(GlobalLogger, showings, loader, ad, "again"))
        assertEquals(0 to AppConfigLoader.getLocalizedText(TextKey.AdFail), AdTestBus.await { answer })
    }

    @Test
    fun aReadyAdIsFreshForTwentyMinutesThenStale() {
        val now = System.currentTimeMillis()
        val ready = MaxAdWrapper(NoOpAdLoader, MaxAd("unit")) { true }
        // 21 minutes after now lies past the twenty-minute window named by the test, so isFresh
        // turns false and isStale turns true.
        val later = now + 21 * 60 * 1000
        assertEquals(listOf(true, false, false), listOf(ready.isFresh(now), ready.isFresh(later), MaxAdWrapper(NoOpAdLoader, MaxAd("unit")) { false }.isFresh(now)))
        assertEquals(listOf(false, true), listOf(ready.isStale(now), ready.isStale(later)))
    }
}
