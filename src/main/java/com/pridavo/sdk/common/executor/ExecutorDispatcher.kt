/*
 * Routes work to three places: the Android main thread through one shared Handler, a shared
 * scheduled pool of four threads, and NamedThreadExecutor instances kept in a map by name.
 * MainThreadExecutor and WorkerExecutor forward their calls here, and executorFor hands out
 * TaskQueue instances. Each Duration is cut to whole milliseconds before it reaches the Handler or
 * the pool.
 */
package com.pridavo.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

object ExecutorDispatcher {
    object Pools {
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Core threads may time out after 600 seconds idle, so the pool holds no threads while
         * unused; a ScheduledThreadPoolExecutor never grows past its core size of four.
         */
        val scheduler = ScheduledThreadPoolExecutor(4).apply {
            setKeepAliveTime(600L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }

        val handlers = ConcurrentHashMap<String, NamedThreadExecutor>()
    }

    val isMainThread: Boolean
        get() = Looper.getMainLooper() == Looper.myLooper()

    fun runOnMainThread(action: () -> Unit) {
        // On the main thread action runs synchronously before returning; from any other thread it
        // is queued and this returns at once.
        if (isMainThread) {
            action()
        } else {
            Pools.mainHandler.post { runTask(action) }
        }
    }

    fun executeOnPool(fn: () -> Unit) {
        Pools.scheduler.execute { runOnPool(fn) }
    }

    fun schedule(delay: Duration, fn: () -> Unit) {
        Pools.scheduler.schedule(
            Runnable { runScheduled(fn) }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS
        )
    }

    /**
     * An empty name returns a new SerialExecutor on each call, so those callers share no ordering;
     * any other name returns the one NamedThreadExecutor stored for it.
     */
    fun executorFor(thread: String = ""): TaskQueue {
        if (thread == "") {
            return SerialExecutor()
        }
        val handlers = Pools.handlers
        // If two threads race on a new name, putIfAbsent keeps the first instance and the other is
        // dropped; its Handler is lazy, so no thread was started for the dropped one.
        return handlers[thread] ?: NamedThreadExecutor(thread).let { handler ->
            handlers.putIfAbsent(thread, handler) ?: handler
        }
    }

    fun schedulePoll(delay: Duration, fn: () -> Boolean) {
        Pools.scheduler.schedule(
            Runnable { pollOnPoolDelayed(delay, fn) },
            delay.inWholeMilliseconds,
            TimeUnit.MILLISECONDS
        )
    }

    fun pollMainThread(delay: Duration, fn: () -> Boolean) {
        Pools.mainHandler.postDelayed({
            pollOnMainDelayed(delay, fn)
        }, delay.inWholeMilliseconds)
    }

    fun postOnMain(fn: () -> Unit) {
        Pools.mainHandler.post { runPosted(fn) }
    }

    fun postMainDelayed(delay: Duration, fn: () -> Unit) {
        Pools.mainHandler.postDelayed({ runDelayed(fn) }, delay.inWholeMilliseconds)
    }

    /**
     * A poll re-arms with the same delay while fn returns true and stops at the first false; e.g.
     * results true, true, false run fn three times, roughly three delays apart.
     */
    private fun pollOnPoolDelayed(delay: Duration, fn: () -> Boolean) = if (fn()) {
        schedulePoll(delay, fn)
    } else {
    }

    private fun pollOnMainDelayed(delay: Duration, fn: () -> Boolean) = if (fn()) {
        pollMainThread(delay, fn)
    } else {
    }

    private fun runPosted(fn: () -> Unit) = fn()

    private fun runOnPool(fn: () -> Unit) = fn()

    private fun runTask(fn: () -> Unit) = fn()

    private fun runScheduled(fn: () -> Unit) = fn()

    private fun runDelayed(fn: () -> Unit) = fn()
}
