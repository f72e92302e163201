/*
 * The init flow: the Firebase remote config fetch, after which the helper applies the values it
 * reads. whenDone runs its callbacks once the flow is over, at once when it already is.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.logger.Logger2

internal class InitFlowHelper(private val helper: SdkInitializer, private val logger: Logger2) : EventSource {
    override val handlers: List<AbstractHandler<*, *>>
        get() = emptyList()

    private lateinit var queue: EventBus
    private var done = false
    private val waiting = ArrayList<() -> Unit>()

    override fun bindQueue(queue: EventBus) {
        this.queue = queue
    }

    fun reset() = synchronized(this) { done = false }

    fun start() {
        val replyCode = queue.registerHandler<RemoteConfigResult?>(1) { _, result, _ -> finish(result) }
        helper.fetchRemoteConfig(replyCode, 0)
    }

    private fun finish(result: RemoteConfigResult?) {
        logger.debug { "initFlow done, remoteConfig=${result?.status}" }
        helper.onSdkShutdown()
        val callbacks = synchronized(this) {
            done = true
            waiting.toList().also { waiting.clear() }
        }
        callbacks.forEach { it() }
    }

    fun whenDone(fn: () -> Unit) {
        val now = synchronized(this) { done.also { if (!it) waiting += fn } }
        if (now) fn()
    }
}
