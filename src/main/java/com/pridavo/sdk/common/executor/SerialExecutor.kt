/*
 * Runs posted tasks one at a time, in order, on the shared pool without a thread of its own.
 * Producers add under the read lock and start a runner only when scheduled flips from false to
 * true; the runner takes tasks under the write lock. Delayed and polled work waits on the pool's
 * timer, then joins the same queue.
 */
package com.pridavo.sdk.common.executor

import com.pridavo.sdk.common.executor.ExecutorDispatcher.Pools
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.time.Duration

class SerialExecutor : TaskQueue, Runnable {
    private val tasks = LinkedBlockingQueue<Runnable>()
    private var scheduled = AtomicBoolean(false)
    /**
     * The read lock lets many producers add at once; the write lock makes the runner's empty check
     * and the reset of scheduled one step no add can fall between, so no task is left without a
     * runner.
     */
    private val lock = ReentrantReadWriteLock()

    override fun pollDelayed(delay: Duration, fn: () -> Boolean) {
        // The timer only enqueues, so fn runs in order with the other tasks; a true result
        // schedules the next poll measured from when fn ended.
        Pools.scheduler.schedule(
            Runnable { enqueue { if (fn()) pollDelayed(delay, fn) } },
            delay.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    private fun enqueue(runnable: Runnable) {
        lock.readLock().withLock {
            tasks.add(runnable)
            if (scheduled.compareAndSet(false, true))
                Pools.scheduler.execute(this)
        }
    }

    override fun post(fn: () -> Unit) = enqueue { fn() }

    override fun postDelayed(delay: Duration, fn: () -> Unit) {
        Pools.scheduler.schedule(
            Runnable { enqueue { fn() } }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS
        )
    }

    override fun run() {
        // Counts passes; n reaches 6 on the sixth, so one run executes at most five tasks before
        // handing off with scheduled still true.
        var n = 0
        while (true) {
            val t: Runnable? = lock.write {
                if (tasks.isEmpty()) {
                    scheduled.set(false)
                    return
                }
                // After a batch, resubmit to the pool instead of holding this thread
                if (++n > MAX_BATCH) {
                    Pools.scheduler.execute(this)
                    return
                }
                tasks.poll()
            }
            if (t == null) return
            // A task that throws ends this run(); scheduled stays true, so a new runner takes the
            // rest of the queue.
            try { t.run() } catch (e: Throwable) { Pools.scheduler.execute(this); throw e }
        }
    }

    companion object {
        private const val MAX_BATCH = 5
    }
}
