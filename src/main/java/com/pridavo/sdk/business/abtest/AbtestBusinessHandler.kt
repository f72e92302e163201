package com.pridavo.sdk.business.abtest

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import kotlin.time.Duration.Companion.seconds

/**
 * AbtestConfig reads the remote config values and answers with them; unless once is set, the values
 * are read again every ts seconds until AbtestConfigStop.
 */
class AbtestBusinessHandler : EventSource {
    // Each request and each stop starts a new round, which ends the reads of the one before.
    private var round = 0

    private fun callAbtestConfig(requestId: Int, options: Pair<Boolean, Int>, context: EventHandlerContext) {
        val (once, ts) = options
        val current = ++round
        readValues(ts) { values ->
            if (values == null) {
                postEvent(requestId, 0, TextKey.Fail.ordinal)
            } else {
                postEvent(requestId, 1, TextKey.Success.ordinal, values)
            }
            if (!once) readAgain(current, ts)
        }
    }

    private fun readAgain(current: Int, ts: Int) {
        ExecutorDispatcher.postMainDelayed(ts.seconds) {
            if (current == round) readValues(ts) { readAgain(current, ts) }
        }
    }

    private fun onAbtestConfigStop(requestId: Int, data: Any?, context: EventHandlerContext) {
        ExecutorDispatcher.runOnMainThread { round++ }
    }

    // Values cached for less than ts seconds are used as they are; null when the fetch fails.
    private fun readValues(ts: Int, fn: (Map<String, String>?) -> Unit) {
        val config = FirebaseRemoteConfig.getInstance()
        config.fetch(ts.toLong()).addOnCompleteListener { fetched ->
            if (!fetched.isSuccessful) {
                fn(null)
                return@addOnCompleteListener
            }
            config.activate().addOnCompleteListener {
                fn(config.getKeysByPrefix("").associateWith(config::getString))
            }
        }
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            EventHandler(EventCode.AbtestConfig.ordinal, this::callAbtestConfig),
            ReceiverHandler(EventCode.AbtestConfigStop.ordinal, this::onAbtestConfigStop)
        )
}
