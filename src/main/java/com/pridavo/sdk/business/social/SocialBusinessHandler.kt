/*
 * Receives social-share requests from the event bus and answers them through a posted result
 * event. A SocialShare event with options reaches callSocialShare. That method first reports a
 * "js_share" event tagged with the share type, then hands the options to ShareRouter. The router's
 * integer result is turned by reportShareResult into an event for the same requestId, so the
 * caller can match the answer to its request. This source exposes no listeners and ignores the
 * queue it is bound to.
 */
package com.pridavo.sdk.business.social

import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.postEvent

class SocialBusinessHandler: EventSource {
    companion object {
        /**
         * Only 1 counts as success; any other value, such as 0 or -1, is posted as a failure with
         * the Fail text key.
         */
        fun reportShareResult(requestId: Int, result: Int) {
            when (result) {
                1 -> {
                    postEvent(requestId, 1, TextKey.Success.ordinal)
                }
                else -> {
                    postEvent(requestId, 0, TextKey.Fail.ordinal)
                }
            }
        }
    }

    /**
     * One router per handler instance, reused for every share request.
     */
    val shareRouter = ShareRouter()
    override val listeners: List<BasicHandler<*>>
        get() = emptyList()
    private fun callSocialShare(requestId: Int, options: Stardust_SocialShareOptions, context: EventHandlerContext) {
        //上报
        ApiUrls.pushHelper.report("js_share", mapOf("tab_a" to options.type))
        // The callback may run later, whenever the chosen backend finishes; requestId is captured
        // so the result still reaches the right requester.
        shareRouter.route(options) {
            reportShareResult(requestId, it)
        }
    }

    override fun bindQueue(queue: EventBus) {

    }

    /**
     * A single handler bound to the SocialShare code, with callSocialShare as its action and the
     * Init code as the state it waits for.
     */
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler<Stardust_SocialShareOptions>(
                EventCode.SocialShare.ordinal,
                this::callSocialShare,
            )
                .addEvents(EventCode.Init.ordinal)
        )
}
