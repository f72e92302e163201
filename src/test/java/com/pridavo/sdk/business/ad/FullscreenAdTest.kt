/*
 * Shows an interstitial and a preloaded app-open ad through AdTestBus.show. Each must answer 1
 * with the localized Success text. The test then dispatches AdAppOpenStop right after an app-open
 * show and expects that show's callback to get 0 with the AdAppOpenStop text.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.dispatchNow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun interstitialAndAppOpenAnswerAndAStopWhileShowingAnswersStopped() {
        AdTestBus.start()
        val success = AppConfigLoader.getLocalizedText(TextKey.Success)
        assertEquals(1 to success, AdTestBus.show(EventCode.AdInterShow.ordinal, "menu"))
        assertEquals(1 to success, AdTestBus.show(EventCode.AdAppOpenShow.ordinal, "start", preloaded = true))

        var answer: Pair<Int, String>? = null
        // The callback is built by hand here because AdTestBus.show blocks until the answer, which
        // would leave no chance to send the stop while the ad is showing.
        dispatchNow(EventCode.AdAppOpenShow.ordinal, AdCallback("start", { ret, msg, _ -> answer = ret to msg }, true))
        dispatchNow(EventCode.AdAppOpenStop.ordinal, null)
        assertEquals(0 to AppConfigLoader.getLocalizedText(TextKey.AdAppOpenStop), AdTestBus.await { answer })
    }
}
