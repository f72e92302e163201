/*
 * Runs app-open ads through AdShowController with a three-state machine shared by the show, stop
 * and interceptShow paths. onShow stores the caller's callback and enters SHOWING. A stop while
 * showing answers that callback with code 0 and enters STOPPED, where interceptShow only logs
 * open_stop and returns true. Otherwise interceptShow answers success, returns to IDLE and returns
 * false.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler

internal class AppOpenAdHandler : AdShowController(
    "1",
    EventCode.AdAppOpenPreload.ordinal,
    EventCode.AdAppOpenShow.ordinal,
),
    EventSource {

    private var state = STATE_IDLE
    /**
     * Cleared after the first answer, so a stop arriving after interceptShow finds IDLE and sends
     * nothing.
     */
    private var resultCallback: ((Int, String, String) -> Unit)? = null

    /**
     * A new list is built on each read, and preload also fires on the Init event.
     */
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler(EventCode.AdAppOpenPreload.ordinal, ::callPreload).addEvents(EventCode.Init.ordinal),
            ReceiverHandler(EventCode.AdAppOpenShow.ordinal, ::onShow),
            ReceiverHandler(EventCode.AdAppOpenStop.ordinal, ::onAppOpenStop),
        )

    private fun onAppOpenStop(id: Int, data: Any?, context: EventHandlerContext) {
        if (state != STATE_SHOWING) return
        // Code 0 carries the localized stop text to the caller.
        resultCallback!!(0, AppConfigLoader.getLocalizedText(TextKey.AdAppOpenStop), "")
        state = STATE_STOPPED
        resultCallback = null
    }

    override fun getPlatforms(): List<AdLoader> {
        return listOf(AdPlatformRegistry.appOpenLoader)
    }

    override val listeners: List<BasicHandler<*>>
        get() = emptyList()

    override fun bindQueue(queue: EventBus) {
    }

    override fun onShow(requestId: Int, options: VideoAdShowOptions, context: EventHandlerContext) {
        state = STATE_SHOWING
        resultCallback = options.callBack
        // State and callback are recorded before delegating, so a stop or interceptShow reached
        // afterwards finds them.
        super.onShow(requestId, options, context)
    }

    override fun interceptShow(ad: AdInfo, options: VideoAdShowOptions): Boolean {
        when (state) {
            STATE_STOPPED -> {
                AdEventTracker.sendEvent(
                    "open_stop",
                    ad,
                    AdPlatformRegistry.appOpenLoader.name,
                    AdPlatformRegistry.appOpenLoader.unionName,
                    LinkedHashMap()
                )
                return true
            }
        }
        // Replace the onShowPreload callback with a fake one that only logs
        options.callBack = { code, str, extra -> logFakeCallback(code, str, extra) }
        // Code 1 carries the success text; nothing is sent when no show is pending.
        resultCallback?.invoke(1, AppConfigLoader.getLocalizedText(TextKey.Success), "")
        state = STATE_IDLE
        resultCallback = null
        return false
    }

    /**
     * The arguments are ignored; it only writes a log line.
     */
    private fun logFakeCallback(code: Int, str: String, extra: String?) {
        logger.log { "interceptOnShowPreload AppOpenAd fake callback" }
    }

    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_SHOWING = 1
        private const val STATE_STOPPED = 2
    }
}
