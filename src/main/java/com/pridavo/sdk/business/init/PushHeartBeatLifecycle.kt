/*
 * Tracks how many activities are started to detect moving to the background and back. Leaving
 * sends a push "stop" and cancels the 60-second fixed-rate heartbeat, keeping the seconds left
 * until the next beat. Returning marks the push session and restarts the heartbeat with that
 * remaining delay. heartBeatStopped makes start and stop alternate. Scheduling work runs on the
 * executor pool, and access to HeartBeatState is serialized by synchronizing on it.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Serves as both the fixed period and the initial delay when no remainder is kept.
 */
private const val HEART_BEAT_INTERVAL_SECONDS = 60L

/**
 * Push 心跳生命周期控制器。
 *
 * 通过 Application.ActivityLifecycleCallbacks 监听前后台切换，
 * 当应用从后台回到前台时启动定时心跳上报（每 60 秒），
 * 所有 Activity 均已停止时发送 stop 并暂停心跳。
 */
class PushHeartBeatLifecycle : Application.ActivityLifecycleCallbacks {

    companion object {
        private val instanceLazy = lazy { PushHeartBeatLifecycle() }

        fun getInstance(): PushHeartBeatLifecycle = instanceLazy.value

        /**
         * Created minus destroyed activities, exposed through activityCount. The heartbeat logic
         * reads startedCount, not this.
         */
        private val activeCount = atomic(0)
        private val registered = atomic(false)

        fun register(app: Application) {
            // The compare-and-set means repeated calls register the callbacks only once.
            if (registered.compareAndSet(expect = false, update = true)) {
                app.registerActivityLifecycleCallbacks(instanceLazy.value)
            }
        }

        val activityCount: AtomicInt get() = activeCount
    }

    /**
     * Starts false, so the start branch in onActivityStarted fires only after onActivityStopped
     * has set it. Other starts go through startHeartBeatAsync.
     */
    private val heartBeatStopped = atomic(false)
    private val heartBeat = HeartBeatState()

    // ── ActivityLifecycleCallbacks ───────────────────────────────────────

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activeCount.incrementAndGet()
    }

    override fun onActivityDestroyed(activity: Activity) {
        activeCount.decrementAndGet()
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount > 0 && heartBeatStopped.compareAndSet(expect = true, update = false)) {
            PushSession.mark(true)
            startHeartBeatAsync()
        }
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount <= 0 && heartBeatStopped.compareAndSet(expect = false, update = true)) {
            ApiUrls.pushHelper.report("stop", emptyMap())
            stopHeartBeatAsync()
        }
    }

    /** 已 start 且尚未 stop 的 Activity 数量。 */
    @Volatile
    var startedCount: Int = 0

    // ── 心跳控制 ─────────────────────────────────────────────────────────

    /**
     * 启动心跳定时任务（间隔 60 秒）。初始延迟取上次停止时剩余的延迟时间。
     */
    private fun startHeartBeat() {
        // Double-checked under the lock, so concurrent starts schedule only one task.
        if (heartBeat.future != null) return
        synchronized(heartBeat) {
            if (heartBeat.future != null) return
            val delay = heartBeat.initialDelay
            GlobalLogger.debug { "startPushHeartBeat - initialDelay=$delay" }
            val future = ExecutorDispatcher.Pools.scheduler.scheduleAtFixedRate(
                { PushSession.heartBeat() },
                delay,
                HEART_BEAT_INTERVAL_SECONDS,
                TimeUnit.SECONDS,
            )
            heartBeat.attachFuture(future)
        }
    }

    internal fun startHeartBeatAsync() = ExecutorDispatcher.executeOnPool {
        GlobalLogger.debug { "startPushHeartBeatAsync" }
        startHeartBeat()
    }

    private fun stopHeartBeatAsync() {
        ExecutorDispatcher.executeOnPool {
            GlobalLogger.debug { "stopPushHeartBeatAsync" }
            synchronized(heartBeat) {
                heartBeat.future?.let { future ->
                    if (future.cancel(false)) {
                        val remaining = future.getDelay(TimeUnit.SECONDS)
                        if (remaining <= 0) {
                            PushSession.heartBeat()
                        }
                        heartBeat.reschedule(remaining)
                    } else {
                        heartBeat.reschedule(0L)
                    }
                }
            }
        }
    }

    /**
     * 心跳任务状态持有类。
     *
     * @property future       当前心跳定时任务的 Future，用于取消控制
     * @property initialDelay 下次启动心跳的初始延迟时间（秒）
     */
    data class HeartBeatState(
        @Volatile var future: ScheduledFuture<*>? = null,
        var initialDelay: Long = HEART_BEAT_INTERVAL_SECONDS,
    ) {
        fun attachFuture(future: ScheduledFuture<*>) {
            this.future = future
            this.initialDelay = HEART_BEAT_INTERVAL_SECONDS
        }

        fun reschedule(remainingSeconds: Long) {
            this.future = null
            // Example: 40 seconds left gives a 40-second initial delay on restart. 0 or a negative
            // value gives 60.
            this.initialDelay = remainingSeconds.takeIf { it > 0 } ?: HEART_BEAT_INTERVAL_SECONDS
        }
    }
}
