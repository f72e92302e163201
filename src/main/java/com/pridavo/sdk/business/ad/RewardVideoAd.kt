package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * Rewarded video ads (type "6"): preloads and shows them through the registered platforms.
 */
class RewardVideoAd : AdShowController("6", EventCode.AdRewardPreload.ordinal, EventCode.AdRewardShow.ordinal),
    EventSource {

    /**
     * No listeners; this source only supplies handlers.
     */
    override val listeners: List<BasicHandler<*>> = emptyList()

    override fun bindQueue(queue: EventBus) {
        // No queue setup needed.
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler(EventCode.AdRewardPreload.ordinal, ::callPreload)
                .addEvents(EventCode.Init.ordinal),
            ReceiverHandler(EventCode.AdRewardShow.ordinal, ::onShow)
        )

    /**
     * Uses each platform's rewarded loader; platforms without one are skipped.
     */
    override fun getPlatforms(): List<AdLoader> =
        AdPlatformRegistry.platforms.mapNotNull { it.rewardedLoader }
}
