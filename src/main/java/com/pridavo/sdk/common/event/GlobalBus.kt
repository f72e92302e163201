/*
 * Exposes one process-wide EventBus through top-level functions. Functions whose names end in Now
 * act on the calling thread, while post, postRemove and postEvent first move to the main thread,
 * and sendEvent picks the main thread or the executor pool.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.executor.ExecutorDispatcher

private val bus = EventBus()
fun getBus() = bus
fun post(message: Event<*, *>) {
    ExecutorDispatcher.runOnMainThread { postNow(message) }
}
fun unregisterEventNow(num: Int) {
    bus.unregisterEvents(num)
}
fun postRemove(num: Int) {
    ExecutorDispatcher.runOnMainThread { unregisterEventNow(num) }
}
fun dispatchNow(num: Int, obj: Any?) {
    bus.dispatch(num, obj)
}

fun postEventNow(num: Int, id: Int, err: Int, obj: Any?) {
    bus.handleCallback(CallbackMessage(num, id, err, obj))
}

/**
 * Sends a UnitEvent to the caller for num. fn receives the reply.
 */
fun <R> requestEvent(num: Int, fn: (Int, String, R?) -> Unit) {
    post(UnitEvent(num, fn))
}

fun <T, R> postEvent(num: Int, data: T, fn: (Int, String, R?) -> Unit) {
    post(Event(num, data, fn))
}

/**
 * Builds a CallbackMessage reply and hands it to handleCallback on the main thread.
 */
fun postEvent(num: Int, id: Int, err: Int, obj: Any? = null) {
    ExecutorDispatcher.runOnMainThread { postEventNow(num, id, err, obj) }
}

fun postNow(message: Event<*, *>) {
    bus.post(message)
}

/**
 * Runs on the executor pool unless mainThread is true.
 */
fun sendEvent(num: Int, obj: Any? = null, mainThread: Boolean = false) {
    if (mainThread) {
        ExecutorDispatcher.runOnMainThread{bus.dispatch(num, obj)}
    }else{
        ExecutorDispatcher.executeOnPool{dispatchNow(num, obj)}
    }
}
