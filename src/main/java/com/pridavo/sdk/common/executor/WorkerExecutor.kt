/*
 * Exposes the shared four-thread pool as a lazily created singleton TaskQueue that forwards each
 * call to ExecutorDispatcher; posted tasks may run in parallel with no ordering between them,
 * unlike SerialExecutor.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

class WorkerExecutor private constructor() : TaskQueue {
    override fun post(fn: () -> Unit) {
        ExecutorDispatcher.executeOnPool(fn)
    }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        ExecutorDispatcher.schedule(delay, fn)
    }

    override fun pollDelayed(delay: Duration, fn: () -> Boolean) {
        ExecutorDispatcher.schedulePoll(delay, fn)
    }

    companion object {
        private val lazyInstance = lazy(::createInstance)
        private fun createInstance(): WorkerExecutor {
            return WorkerExecutor()
        }

        val instance get() = lazyInstance.value
    }
}
