/*
 * Exposes the main thread as a lazily created singleton TaskQueue that forwards each call to
 * ExecutorDispatcher's main-handler methods; post queues the work even when called on the main
 * thread, unlike runOnMainThread.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

class MainThreadExecutor private constructor() : TaskQueue {
    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        ExecutorDispatcher.postMainDelayed(delay, fn)
    }

    override fun pollDelayed(delay: Duration, fn: () -> Boolean) {
        ExecutorDispatcher.pollMainThread(delay, fn)
    }

    override fun post(fn: () -> Unit) {
        ExecutorDispatcher.postOnMain(fn)
    }

    companion object {
        private val lazyInstance = lazy(::createInstance)
        private fun createInstance(): MainThreadExecutor {
            return MainThreadExecutor()
        }

        val instance get() = lazyInstance.value
    }
}
