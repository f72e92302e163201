/*
 * Runs task on queue at most once at a time, with task's result choosing the next step: null
 * stops, STATE_DELAYED repeats after delay, STATE_POSTED repeats at once, and STATE_RUNNING
 * finishes unless start was called meanwhile. state counts start calls since the last finish, so
 * only the start that finds 0 posts.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

open class QueuedTask(
    val delay: Duration,
    val queue: TaskQueue,
    val task: () -> Int?
) {

    private val state: AtomicInt = atomic(0)

    private fun doTask() {
        state.value = STATE_RUNNING
        dispatchState(task() ?: return)
    }

    fun dispatchState(newState: Int) {
        when (newState) {
            STATE_RUNNING -> {
                // E.g. start called during a run moves state from 1 to 2, so the CAS fails and the
                // task runs again after delay; otherwise state returns to 0 and the next start
                // posts anew.
                if (!state.compareAndSet(STATE_RUNNING, 0))
                    queue.postDelayed(delay) { doTask() }
            }
            STATE_DELAYED -> queue.postDelayed(delay) { doTask() }
            STATE_POSTED -> queue.post { doTask() }
        }
    }

    fun start(isScheduler: Boolean = false) {
        if (state.getAndIncrement() == 0) {
            if (isScheduler) {
                queue.postDelayed(delay) { doTask() }
            } else {
                queue.post { doTask() }
            }
        }
    }

    companion object {
        const val STATE_RUNNING = 1
        const val STATE_DELAYED = 2
        const val STATE_POSTED = 3
    }
}
