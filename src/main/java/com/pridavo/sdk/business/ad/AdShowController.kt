/*
 * Runs ad preloading and showing for one ad type across loaders supplied by a subclass.
 * callPreload either reuses a cached result or starts every loader at once, sharing a completion
 * set and a main-thread timeout. handlePreloadResult then posts a single outcome on the channel
 * once all preloadable loaders have answered or the timeout has fired. onShow posts to eventId and
 * receives LoadData back in handleShowResult, which picks the best pad, sends price hints, records
 * a ShowingAdState under the ad id and hands off to an AdShowSession. The cached field carries a
 * preload done without showing over to the next preload that shows.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.currentTimeMillis
import com.pridavo.sdk.common.util.round
import kotlin.time.Duration.Companion.seconds

abstract class AdShowController(
    protected val adType: String,
    val eventId: Int,
    private val channelId: Int,
) {

    /**
     * Loaders are fetched afresh on each preload, and the same list travels in LoadData to the
     * show step.
     */
    abstract fun getPlatforms(): List<AdLoader>

    /**
     * Set only when a preload completes with showToUser false; cleared when a later showing
     * preload uses it while some loader still holds an unexpired pad.
     */
    private var cached: AdInfo? = null

    val logger = ClassLogger(this::class)

    private val showings: MutableMap<String, ShowingAdState> = mutableMapOf()

    /**
     * Returns the same backing map under a read-only type, so it reflects later additions and
     * changes rather than a snapshot.
     */
    val showingStateMap: Map<String, ShowingAdState>
        get() = showings

    /**
     * Returning true makes handleShowResult stop after logging, before any pad is chosen, and this
     * class then makes no callback.
     */
    open fun interceptShow(ad: AdInfo, options: AdCallback): Boolean {
        return false
    }

    open fun onShow(channelId: Int, options: AdCallback, context: EventHandlerContext) {
        logger.debug { showPackageLog(options) }
        // With mock ads on, the callback gets success straight away and no loader or dialog is
        // touched.
        if (ApiUrls.mockAds.value) {
            logger.debug { showScreenLog }
            options.callBack(1, AppConfigLoader.getLocalizedText(TextKey.Success), "")
            return
        }

        // The dialog is shown only for non-preloaded requests; handleShowResult dismisses it under
        // the same condition, so each show is paired with a dismiss.
        if (!options.isPreloaded) {
            SdkHelper.showDialogAsync()
        }

        postEvent(eventId, true) { code: Int, msg: String, data: LoadData? ->
            handleShowResult(options, this@AdShowController, code, msg, data)
        }
    }

    fun callPreload(channelId: Int, showToUser: Boolean, context: EventHandlerContext) {
        logger.debug { preloadLog(showToUser) }

        if (ApiUrls.mockAds.value) {
            logger.debug { preloadScreenLog }
            postEvent(channelId, 1, TextKey.Success.ordinal, "")
            return
        }

        val loaders = getPlatforms()
        val localAd = cached

        // A cached ad is reused only if at least one loader still has an unexpired pad; otherwise
        // a fresh load starts and the old cache value stays until overwritten.
        if (localAd != null && hasValidAd(loaders)) {
            // A showing call consumes the cache; a non-showing call only reports success and
            // leaves the cache in place.
            if (showToUser) {
                cached = null
                val loadData = LoadData(localAd, loaders)
                postEvent(channelId, 1, TextKey.Success.ordinal, loadData)
            } else {
                postEvent(channelId, 1, TextKey.Success.ordinal, "")
            }
        } else {
            val adInfo = AdInfo(adType)
            AdEventTracker.sendEvent("request", adInfo, null, null, mutableMapOf())
            // Only preloadable loaders are awaited, although every loader is started below. If
            // none is preloadable, the set starts empty and every result, the timeout included,
            // returns early in handlePreloadResult without posting anything.
            val remaining: MutableSet<String> = mutableSetOf()
            for (ldr in loaders) {
                if (ldr.isPreloadable) {
                    remaining.add(ldr.name)
                }
            }
            // Read once, so the scheduled delay and the timeout error message report the same
            // value.
            val timeout = ApiUrls.timeoutSeconds.value
            val onLoaderResult = { platform: String, reason: Int ->
                handlePreloadResult(
                    remaining,
                    this@AdShowController,
                    loaders,
                    adInfo,
                    showToUser,
                    channelId,
                    timeout,
                    platform,
                    reason
                )
            }

            // One timestamp is shared by all loaders of this request.
            val now = currentTimeMillis()
            for (ldr in loaders) {
                ldr.load(now, adInfo, onLoaderResult)
            }
            // Reports a timeout (reason 2) once the configured number of seconds has passed
            ExecutorDispatcher.postMainDelayed(timeout.seconds) {
                runOnTimeout(onLoaderResult)
            }

        }
    }

    /**
     * Returns true as soon as any loader's pad is unexpired at the current time; an empty list
     * gives false.
     */
    private fun hasValidAd(loaders: List<AdLoader>): Boolean {
        val now = currentTimeMillis()
        for (loader in loaders) {
            if (!loader.isPadExpired(now)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns null when there are no pads and the single pad when there is one, sending no price
     * hints in either case.
     */
    private fun selectBestAd(loaders: List<AdLoader>): AdPad? {
        val pads: MutableList<AdPad> = mutableListOf()
        val now = currentTimeMillis()
        for (ldr in loaders) {
            ldr.collectPad(now, pads)
        }
        if (pads.size <= 1) {
            return pads.firstOrNull()
        }
        if (pads.size > 1) {
            pads.sortWith(AdPadComparator())
        }
        // The winner learns the runner-up's price, every other pad learns the winner's
        var idx = 0
        val best = pads[0]
        val second = pads[1]
        // Example: with sorted pads A at ecpm 5.0, B at 3.0 and C at 1.0, A is told 3.0 and B's
        // network, while B and C are each told 5.0 and A's network.
        for (raw in pads) {
            val current = idx
            idx++
            if (current == 0) {
                raw.onFirstEcpmHint(second.ecpm, second.network)
                continue
            }
            raw.onSecondEcpmHint(best.ecpm, best.network)
        }
        return best
    }

    companion object {
        private val interceptPreloadLog get() = "onShow,interceptOnShowPreload"
        private val noAdLog get() = "onShow,no ad"
        private fun showPackageLog(options: AdCallback) = "onShow,pname=${options.name}"
        private fun AdLoader.showStartLog(pad: AdPad) =
            "onShow,start,${this},ecpm=${pad.ecpm},network=${pad.network}"

        private val AdShowController.showScreenLog get() = "onShow,screen"
        private val AdShowController.preloadScreenLog get() = "callPreload,screen"
        private fun preloadLog(showing: Boolean) = "callPreload,showing=$showing"

        private fun handleShowResult(
            callback: AdCallback,
            controller: AdShowController,
            code: Int,
            message: String,
            data: LoadData?
        ) {
            if (!callback.isPreloaded) {
                SdkHelper.dismissDialogAsync()
            }
            // Any code other than 1 counts as failure, and the callback receives code 0 with the
            // localized failure text.
            if (code != 1) {
                callback.callBack(0, AppConfigLoader.getLocalizedText(TextKey.AdFail), "")
                return
            }
            if (data == null) {
                GlobalLogger.log { dataNullLog }
                SdkDiagnostics.reportException(Exception("ad data is null"))
                callback.callBack(0, AppConfigLoader.getLocalizedText(TextKey.AdFail), "")
                return
            }
            val info = data.ad
            if (controller.interceptShow(info, callback)) {
                controller.logger.info { interceptPreloadLog }
                return
            }
            // The pad is chosen at show time from the loaders captured with the preload result.
            val pad = controller.selectBestAd(data.platforms)
            if (pad == null) {
                controller.logger.error { noAdLog }
                callback.callBack(0, AppConfigLoader.getLocalizedText(TextKey.AdFail), "")
                return
            }
            controller.logger.debug { pad.loader.showStartLog(pad) }
            // The ecpm is sent as text rounded to four places, next to the pad's network.
            AdEventTracker.sendEvent(
                "show", info, pad.adName, pad.loader.unionName, mutableMapOf(
                    "ecpm" to pad.ecpm.round(4).toString(),
                    "network" to pad.network,
                )
            )
            val session = AdShowSession(
                controller.logger,
                controller.showings,
                pad.loader,
                info,
                callback.name
            )
            // Keyed by the ad id and written before reload and the show timeout start; the session
            // was given this same map.
            controller.showings[info.id] = ShowingAdState(callback.callBack, false)
            pad.loader.reload(info, pad, session)
            session.startShowTimeout()
        }

        private fun handlePreloadResult(
            remaining: MutableSet<String>,
            controller: AdShowController,
            loaders: List<AdLoader>,
            adInfo: AdInfo,
            showToUser: Boolean,
            channelId: Int,
            timeout: Int,
            platform: String,
            reason: Int
        ) {
            // An empty set means this request has already reported, so any other loader result or
            // the later timeout is dropped, and only one outcome is posted per request.
            if (remaining.isEmpty()) {
                return
            }
            // Reason 2 is the timeout, which ends the wait for all remaining platforms
            val timedOut = reason == 2
            if (timedOut) {
                remaining.clear()
            } else {
                remaining.remove(platform)
                if (remaining.isNotEmpty()) {
                    return
                }
            }

            // Success depends on whether any loader holds an unexpired pad, not on which platform
            // answered last.
            if (!controller.hasValidAd(loaders)) {
                // The timeout error event is sent only when the wait ended by timeout; a normal
                // finish with no ads just posts failure.
                if (timedOut) {
                    AdEventTracker.sendEvent(
                        "error", adInfo, null, null, mutableMapOf(
                            "msg" to "load timeout,$timeout",
                            "event" to "stuff"
                        )
                    )
                }
                postEvent(channelId, 0, TextKey.AdFail.ordinal)
            } else {
                AdEventTracker.sendEvent("stuff", adInfo, null, null, mutableMapOf())
                if (showToUser) {
                    val payload = LoadData(adInfo, loaders)
                    postEvent(channelId, 1, TextKey.Success.ordinal, payload)
                } else {
                    // Without showing, the ad info is kept for the next showing preload, and the
                    // channel gets success with an empty payload.
                    controller.cached = adInfo
                    postEvent(channelId, 1, TextKey.Success.ordinal, "")
                }

            }
        }

        /**
         * Feeds the same handler the loaders use, with an empty platform name and reason 2.
         */
        private fun runOnTimeout(function: (platform: String, reason: Int) -> Unit) {
            function("", 2)
        }

        private val dataNullLog get() = "data is null"
    }

    /**
     * Holds the show callback together with a shown flag that starts false when handleShowResult
     * registers it.
     */
    data class ShowingAdState(val cb: ((Int, String, String?) -> Unit), var shown: Boolean)
    /**
     * Carries the preloaded ad together with the loaders a pad is picked from when it is shown.
     */
    data class LoadData(val ad: AdInfo, val platforms: List<AdLoader>)
}
