/*
 * Runs every task for one name in order on a single daemon HandlerThread, created and started only
 * on the first post, postDelayed or pollDelayed. pollDelayed posts itself again after the same
 * delay for as long as fn returns true.
 */
package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.HandlerThread
import com.pridavo.sdk.common.AppConfig
import kotlin.time.Duration

class NamedThreadExecutor(val name: String) : TaskQueue {
    private val h = lazy(::createHandler)
    private val handler: Handler get() = h.value

    override fun pollDelayed(delay: Duration, fn: () -> Boolean) {
        handler.postDelayed({ pollIfTrue(fn, delay) }, delay.inWholeMilliseconds)
    }

    private fun pollIfTrue(fn: () -> Boolean, delay: Duration) = if (fn()) pollDelayed(
        delay,
        fn
    ) else {
    }

    override fun post(fn: () -> Unit) {
        handler.post { runNow(fn) }
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        handler.postDelayed({ runTask(fn) }, delay.inWholeMilliseconds)
    }

    private fun runTask(fn: () -> Unit) {
        fn()
    }

    private fun runNow(fn: () -> Unit) {
        fn()
    }

    private fun createHandler():
            Handler {
        // The thread name joins AppConfig.sdkName, "#handler#" and name; daemon is set before
        // start because setDaemon is rejected on a started thread.
        val thread = HandlerThread(AppConfig.sdkName + "#handler#" + name)
        thread.isDaemon = true
        thread.start()
        return Handler(thread.looper)
    }
}
