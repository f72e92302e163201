/*
 * Drives a banner through the event bus. AdBannerInit loads a Max banner. AdBannerShow must then
 * attach the center container to the decor view's root with a MaxAdView inside, and AdBannerHide
 * must make it invisible. Every wait goes through AdTestBus.await, which idles the main looper
 * between polls.
 */
package com.pridavo.sdk.business.ad

import android.view.View
import com.applovin.mediation.ads.MaxAdView
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.ad1.max.MaxBannerLoader
import com.pridavo.sdk.common.event.dispatchNow
import com.pridavo.sdk.common.event.sendEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class BannerManagerTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun bannerInitLoadsShowPutsTheBannerOnScreenHideHidesIt() {
        val activity = AdTestBus.start()
        dispatchNow(EventCode.AdBannerInit.ordinal, null)
        // Blocks until MaxBannerLoader reports a current pad, so the load is done before the show
        // is sent.
        AdTestBus.await { MaxBannerLoader.instance.currentPad }
        // as the SDK sends them: the events arrive on the pool
        sendEvent(EventCode.AdBannerShow.ordinal, AdPlacement.ShowOptions("home", true))
        val center = BannerHolder.bannerContainer.getCenterContainer()!!
        // sendEvent returns before the show is handled, so the container's parent is polled until
        // it is set.
        AdTestBus.await { center.parent }
        assertSame(activity.window.decorView.rootView, center.parent)
        assertEquals(View.VISIBLE, center.visibility)
        assertTrue(center.getChildAt(0) is MaxAdView)

        sendEvent(EventCode.AdBannerHide.ordinal)
        // takeIf yields null while the container is still visible, so await keeps polling until
        // the hide lands.
        AdTestBus.await { center.takeIf { it.visibility == View.INVISIBLE } }
    }
}
