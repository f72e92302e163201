/*
 * Routes downstream events to the handler registered for their event name, logging and reporting
 * each one first. It also lets callers reload persisted data, resolve a pending outcome, or
 * announce a new token.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger

object DownEventManager {
    /**
     * Built on first use and keyed by each handler's event name; only the "seg" handler is
     * registered.
     */
    val handlers: Map<String, DownEventHandler> by lazy { createHandlers() }

    private val handleData: (String, String, String) -> Unit = { event: String, version: String, data: String ->
        handlers[event]?.storeData(version, data)
    }

    @JvmStatic
    fun handleEvent(downData: Map<String, String>) {
        // A payload missing any of _e, _d or _v is dropped, and the data is then handled off the
        // caller's thread.
        val event = downData["_e"] ?: return
        val data = downData["_d"] ?: return
        val version = downData["_v"] ?: return
        emit(event, version, data, false)
    }

    private fun createHandlers(): Map<String, DownEventHandler> = mutableListOf<DownEventHandler>(
        SegmentDownEventHandler(),
    ).associateBy { it.event }

    @JvmStatic
    fun refreshAll() {
        ExecutorDispatcher.executeOnPool {
            handlers.forEach { (_, handler) -> handler.loadFromStorage() }
        }
    }

    fun newTokenMessage(token: String): String {
        return "DownEvent new token=$token"
    }

    @JvmStatic
    fun onTokenReady(token: String) {
        GlobalLogger.log { newTokenMessage(token) }
        // The token travels paired with key 2 under the FAIDReady event code.
        sendEvent(EventCode.FAIDReady.ordinal, 2 to token, true)
    }

    fun handleDataMessage(event: String, data: String): String {
        return "DownEvent::handleData event=$event,data=$data"
    }

    @JvmStatic
    fun emit(event: String, version: String, data: String, synchronous: Boolean = true) {
        GlobalLogger.log {
            handleDataMessage(event, data)
        }
        // The report carries event and data but not the version. Unknown events are still
        // reported, then ignored by handleData.
        ApiUrls.pushHelper.report(
            "down",
            mapOf("e" to event, "d" to data),
        )
        if (synchronous) {
            handleData(event, version, data)
        } else {
            ExecutorDispatcher.executeOnPool {
                handleData(event, version, data)
            }
        }
    }

    @JvmStatic
    fun resolveEvent(event: String, valid: Boolean) {
        handlers[event]?.resolve(valid)
    }
}
