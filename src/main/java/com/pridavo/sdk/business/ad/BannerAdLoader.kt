/*
 * Base for a banner source that keeps one BannerAd and loads a new one when the stored one is
 * missing or not fresh. load starts requestLoad and, for enabled loaders, a 15-second timeout that
 * feeds the same callback. onLoadResult lets only the first of those two results through.
 * finishLoad then runs on the main thread, stores the result and clears the loading flag. Unlike
 * AdLoader, it keeps no queued callbacks and never retries.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ad.BannerManager.AdPosition
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

abstract class BannerAdLoader {
    open val isEnabled: Boolean = false

    companion object {
        fun logLoadStart(loader: BannerAdLoader) = "load banner start," + loader.name
        fun logLoadSuccess(loader: BannerAdLoader, ad: BannerAd?) = "load banner success," + loader.name + ",ecpm=" + ad!!.ecpm + ",network=" + ad.network
        fun logLoadFail(loader: BannerAdLoader, e: Throwable) = "load banner fail," + loader.name + "," + e
        fun onLoadResult(
            loaded: AtomicBoolean,
            loader: BannerAdLoader,
            ad: BannerAd?,
            error: Throwable?
        ) {
            // The shared flag makes the first result win: if the timeout fires before requestLoad
            // answers, the later ad is dropped, and the reverse also holds.
            if (!loaded.compareAndSet(false, true)) {
                return
            }
            if (error != null) {
                GlobalLogger.error { logLoadFail(loader, error) }
            } else {
                GlobalLogger.info { logLoadSuccess(loader, ad) }
            }
            ExecutorDispatcher.runOnMainThread { finishLoad(loader, ad) }
        }

        fun finishLoad(loader: BannerAdLoader, ad: BannerAd?) {
            loader.loading = false
            // A failure or timeout stores null, replacing any earlier pad.
            loader.currentPad = ad
        }


        fun onLoadTimeout(callback: (BannerAd?, Throwable?) -> Unit) {
            callback.invoke(null, Exception("timeout"))
        }
    }

    fun load(timeTillNow: Long) {
        // With no pad, the safe call yields null, which counts as "load". Otherwise a load starts
        // only when isFresh is false and no load is running.
        if (currentPad?.isFresh(timeTillNow) != true && !loading) {
            loading = true
            GlobalLogger.info { logLoadStart(this) }
            val loaded = atomic(false)
            val callback = { ad: BannerAd?, error: Throwable? -> onLoadResult(loaded, this, ad, error) }
            // Only enabled loaders get a timeout; otherwise loading stays true until requestLoad
            // answers.
            if (isEnabled) {
                ExecutorDispatcher.schedule(15.seconds) {
                    onLoadTimeout(callback)
                }
            }
            requestLoad(callback)
        }
    }

    open var currentPad: BannerAd? = null
    private var loading: Boolean = false

    abstract fun requestLoad(callback: (BannerAd?, Throwable?) -> Unit)

    abstract val name: String
    abstract val union: String

    override fun toString() = "name=" + name + ",union=" + union

    abstract fun showPad(pad: BannerAd, position: AdPosition)

    fun collectPad(timeTillNow: Long, pads: MutableList<BannerAd>) {
        // Adds the pad only when one exists and its isStale is false.
        if (currentPad?.isStale(timeTillNow) != false)
            return
        pads.add(currentPad!!)
    }

    open fun onPadPlaced(pad: BannerAd, position: AdPosition) {

    }

    fun describeKey(): String {
        val claims = mutableListOf<String>()
        claims += ApiUrls.deviceInfo.deviceId
        claims += ApiUrls.deviceInfo.faid ?: ""
        claims += ApiUrls.deviceInfo.oaid ?: ""
        claims += ApiUrls.userInfo.getLoginToken() ?: ""
        return claims.joinToString("^")
    }

    fun replacePad(pad: BannerAd, position: AdPosition) {
        // Cleared first, so the next load fetches a new banner.
        currentPad = null
        showPad(pad, position)
    }

}
