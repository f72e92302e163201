/*
 * Base for an ad source that keeps at most one loaded AdPad and fetches another on demand. load
 * either answers at once from a usable pad or queues the caller's callback and starts a single
 * requestLoad. onLoadResult logs the outcome and moves to the main thread. There finishLoad stores
 * the pad, clears the loading flag, reports to every queued callback and, for enabled loaders,
 * resets or advances the retry backoff. collectPad and reload read and replace that same pad.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.Backoff
import com.pridavo.sdk.common.util.currentTimeMillis

abstract class AdLoader {
    companion object {
        fun describeStart(ad: AdInfo, p: AdLoader) = "load start,adType=" + ad.adType + "," + p.name
        fun describeSuccess(ad: AdInfo, p: AdLoader, i: AdPad?) = "load success,adType=" + ad.adType + "," + p.name + ",ecpm=" + i!!.ecpm + ",network=" + i.network
        fun describeFailure(ad: AdInfo, p: AdLoader, e: Throwable) = "load fail,adType=" + ad.adType + "," + p.name + "," + e
        /**
         * Runs on whatever thread the subclass calls back on; it only logs and reports, then hands
         * all state changes to the main thread. An error event goes out when attempt is a multiple
         * of 20, so attempts 0, 20 and 40 report and attempts 1 through 19 do not.
         */
        fun onLoadResult(
            attempt: Int,
            ad: AdInfo,
            p: AdLoader,
            i: AdPad?,
            e: Throwable?,
        ) {
            if (e != null) {
                GlobalLogger.error {
                    describeFailure(
                        ad,
                        p,
                        e
                    )
                }
                if (attempt % 20 == 0) {
                    AdEventTracker.sendEvent(
                        "error",
                        ad,
                        p.name,
                        p.unionName,
                        mutableMapOf<String, String>().apply {
                            put("msg", "load fail," + e.message)
                            put("event", "stuff")
                            put("attempt", attempt.toString())
                        })
                }
            } else {
                GlobalLogger.info { describeSuccess(ad, p, i) }
            }
            ExecutorDispatcher.runOnMainThread { finishLoad(p, i, e, ad) }
        }

        fun finishLoad(
            p: AdLoader,
            i: AdPad?,
            e: Throwable?,
            v: AdInfo,
        ) {
            // A throw anywhere in here, including from a callback, skips the remaining steps and
            // goes to SdkDiagnostics.
            try {
                // On failure this stores null, so any earlier pad is dropped.
                p.currentPad = i
                var success = 1
                if (e != null) {
                    success = 0
                }
                p.loading = false
                if (p.pendingCallbacks.isNotEmpty()) {
                    for (callback in p.pendingCallbacks) {
                        callback.invoke(p.name, success)
                    }
                    // A new list replaces the old one, so each callback is invoked for one load
                    // only.
                    p.pendingCallbacks =
                        mutableListOf()
                }
                // Only enabled loaders retry: success resets the delay, and failure schedules
                // retryLoad after the backoff's next delay.
                if (p.isEnabled) {
                    if (success == 1) {
                        p.retryBackoff.reset()
                    } else {
                        val backoff = p.retryBackoff.nextDelay()
                        ExecutorDispatcher.postMainDelayed(backoff) {
                            retryLoad(p, v)
                        }
                    }
                }
            } catch (t: Throwable) {
                SdkDiagnostics.reportException(t)
            }

        }

        /**
         * Starts a new load with no callback, using an AdInfo with the same adType and an empty
         * second value.
         */
        fun retryLoad(p: AdLoader, v: AdInfo) {
            p.load(
                currentTimeMillis(),
                AdInfo(v.adType, ""),
                null
            )
        }
    }

    open val isEnabled: Boolean = false

    abstract val unionName: String

    private var currentPad: AdPad? = null
    private var loading: Boolean = false
    /**
     * Callbacks waiting for the running load; each receives the loader name and 1 for success or 0
     * for failure.
     */
    private var pendingCallbacks  = mutableListOf<(p: String, status: Int) -> Unit>()

    private val retryBackoff = Backoff()

    abstract fun requestLoad(callback: (AdPad?, Throwable?) -> Unit)
    fun isPadUsable(timeTillNow: Long): Boolean {
        // True only when a pad exists and its isFresh returns true.
        return currentPad != null && currentPad!!.isFresh(timeTillNow)
    }

    fun isPadExpired(timeTillNow: Long): Boolean {
        // True when there is no pad or its isStale returns true; collectPad keeps just the other
        // pads.
        return currentPad?.isStale(timeTillNow) != false
    }

    open val isPreloadable: Boolean = true

    /**
     * A caller that arrives while a load runs is queued and answered when that load finishes,
     * instead of starting a second request.
     */
    fun load(timeTillNow: Long, adInfo: AdInfo, callback: ((p: String, status: Int) -> Unit)?) {
        if (isPadUsable(timeTillNow)) {
            if (callback != null) {
                callback(name, 1)
            }
            return
        }
        if (callback != null) {
            pendingCallbacks.add(callback)
        }
        if (loading) {
            return
        }
        loading = true
        GlobalLogger.info { describeStart(adInfo, this) }
        // The attempt count is read before the request, so the result is reported against the
        // attempt that made it.
        val loadAttempt = retryBackoff.attempts
        val onResult = { i: AdPad?, e: Throwable? ->
            onLoadResult(
                loadAttempt,
                adInfo,
                this,
                i,
                e
            )
        }
        requestLoad(onResult)
    }

    fun collectPad(timeTillNow: Long, pads: MutableList<AdPad>) {
        if (isPadExpired(timeTillNow))
            return
        pads.add(currentPad!!)
    }

    abstract fun doLoad(ad: AdInfo, pad: AdPad, listener: AdShowSession)

    open val name: String
        get() = AppConfig.defaultLoaderName

    /**
     * Drops the stored pad before handing this pad to doLoad, so a later load fetches a new one.
     */
    fun reload(ad: AdInfo, pad: AdPad, listener: AdShowSession) {
        currentPad = null
        doLoad(ad, pad, listener)
    }

    override fun toString(): String {
        return "name=" + name + ",union=" + unionName
    }

}
