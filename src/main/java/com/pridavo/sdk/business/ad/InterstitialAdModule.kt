/*
 * Connects interstitial ads to the event bus on top of AdShowController. The preload handler runs
 * callPreload for the interstitial preload event and also for the Init event. The show event goes
 * to onShow. The module registers no listeners and ignores the queue it is bound to, and it loads
 * from whichever registered platforms supply an interstitial loader.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler

class InterstitialAdModule : AdShowController(
    "3",
    EventCode.AdInterPreload.ordinal,
    EventCode.AdInterShow.ordinal
), EventSource {

    override val listeners: List<BasicHandler<*>>
        get() = emptyList()
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler(EventCode.AdInterPreload.ordinal, ::callPreload).addEvents(EventCode.Init.ordinal),
            ReceiverHandler(EventCode.AdInterShow.ordinal, ::onShow),
        )

    override fun bindQueue(queue: EventBus) {

    }

    override fun getPlatforms(): List<AdLoader> {
        // Platforms whose interstitialLoader is null are skipped.
        return AdPlatformRegistry.platforms.mapNotNull { it.interstitialLoader }
    }

}
