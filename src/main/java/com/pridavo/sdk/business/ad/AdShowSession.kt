/*
 * Tracks one ad from the start of its show to its close, sending view, play and error events and
 * answering the callback stored under the ad's id in the shared showingAds map. After
 * startShowTimeout, the ad's callbacks drive reportView, the reward and close schedulers, or
 * onShowError; most map changes happen on the main thread. Whichever path first removes the entry
 * (timeout, close or show failure) invokes the callback, and later paths then find no entry.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.HeartbeatCounters
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.ad.AdShowController.ShowingAdState
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.currentTimeMillis
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Tracks one ad while it is shown: reports its view, reward and close events
 * and answers the callback waiting in [showingAds].
 */
class AdShowSession(
    private val logger: ClassLogger,
    private val showingAds: MutableMap<String, ShowingAdState>,
    val platform: AdLoader,
    val ad: AdInfo,
    val pname: String
) {
    /**
     * Taken at construction, so the "spent" value sent on close counts from when the session was
     * created, not from the view.
     */
    private val startTime: Long = currentTimeMillis()
    private var currentPad: ShownAdRecord? = null
    /**
     * Set only by onReward; onClose reads it for "got" and, for rewarded ads, to choose success or
     * failure.
     */
    private var rewarded = false

    fun startShowTimeout() {
        // Fails the request if the ad has not started showing within 180 seconds
        ExecutorDispatcher.postMainDelayed(180.0.toDuration(DurationUnit.SECONDS)) {
            val state = showingAds[ad.id]
            // A missing entry gives null here, so nothing fires if close or a failure already
            // removed the entry; reportView or onReward setting shown to true also stops it.
            if (state?.shown == false) {
                AdEventTracker.sendEvent("error", ad, platform.name, platform.unionName,
                    mutableMapOf("msg" to "show timeout,180"))
                showingAds.remove(ad.id)?.cb?.invoke(0, AppConfigLoader.getLocalizedText(TextKey.Timeout), "")
            }
        }
    }

    fun reportView(pad: ShownAdRecord) {
        logger.log { "onShow," + platform }
        val playParams = mutableMapOf("pname" to pname, "runion" to pad.unionName, "rcode" to pad.placement)
        val userInfo = ApiUrls.userInfo
        // Role fields are added only for a logged-in user, with missing values sent as empty
        // strings.
        if (userInfo.isLoggedIn()) {
            playParams["rid"] = userInfo.roleId.value.orEmpty()
            playParams["rnm"] = userInfo.roleName.value.orEmpty()
            playParams["sid"] = userInfo.roleServerId.value.orEmpty()
        }
        AdEventTracker.sendEvent("view", ad, platform.name, platform.unionName, playParams)
        ExecutorDispatcher.runOnMainThread { setCurrentPad(pad) }
    }

    fun reportFill(pad: ShownAdRecord) {
        AdEventTracker.trackRevenue(ad, pad, pname)
    }

    /**
     * Marking the state shown keeps the 180 second timeout from failing this request.
     */
    fun setCurrentPad(pad: ShownAdRecord) { currentPad = pad; showingAds[ad.id]?.shown = true }

    fun scheduleReward() {
        ExecutorDispatcher.runOnMainThread {
            onReward()
        }
    }

    fun scheduleClose() {
        ExecutorDispatcher.runOnMainThread {
            onClose()
        }
    }

    fun onReward() {
        logger.log { "onReward-" + platform }
        rewarded = true
        // Also marks the state shown, so a reward that arrives without a reported view still stops
        // the timeout.
        showingAds[ad.id]?.shown = true
    }

    fun onClose() {
        logger.log { "onClose-" + platform }
        // If no view was reported, currentPad is null and runion and rcode are sent empty.
        val params = mutableMapOf(
            "pname" to pname, "runion" to (currentPad?.unionName.orEmpty()),
            "rcode" to (currentPad?.placement.orEmpty()), "spent" to (currentTimeMillis() - startTime).toString(),
            "got" to if (rewarded) "1" else "0"
        )
        AdEventTracker.sendEvent("play", ad, platform.name, platform.unionName, params)
        // Removing before invoking means the callback runs at most once here, and a later timeout
        // or failure finds nothing.
        val pair = showingAds.remove(ad.id)
        val cb = pair?.cb
        logger.log { "onClose- cb cb=" + cb }
        if (cb != null) {
            logger.log { "onClose- cb1 cb=" + cb }
            // Only rewarded ads depend on the reward flag: closing before a reward gives code 0
            // with the reward-fail text, while other types always get code 1.
            if (ad.adType == "6") {
                logger.log { "onClose- cb2 cb=" + cb }
                if (rewarded) {
                    logger.log { "onClose- cb3 cb=" + cb }
                    cb.invoke(1, AppConfigLoader.getLocalizedText(TextKey.Success), "")
                    HeartbeatCounters.instance.incrementRewarded()
                } else {
                    logger.log { "onClose- cb4 cb=" + cb }
                    cb.invoke(0, AppConfigLoader.getLocalizedText(TextKey.AdRewardFail), "")
                }
            } else {
                logger.log { "onClose- cb5 cb=" + cb }
                cb.invoke(1, AppConfigLoader.getLocalizedText(TextKey.Success), "")
            }
            return
        }
        // Reached when the entry was already removed, for example by the timeout or a show
        // failure.
        SdkDiagnostics.reportException(Exception("Ad Close err callback is null ad.id=" + ad.id))
    }

    fun onShowError(err: Throwable) {
        logger.log { "onShowFail," + platform + ",error=" + err.message }
        AdEventTracker.sendEvent("error", ad, platform.name, platform.unionName,
            mutableMapOf("msg" to "show fail,${err.message}", "event" to "view"))
        ExecutorDispatcher.runOnMainThread(this::onShowFail)
    }

    fun onShowFail() {
        showingAds.remove(ad.id)?.cb?.invoke(0, AppConfigLoader.getLocalizedText(TextKey.AdFail), "")
    }

    fun reportClick(pad: ShownAdRecord) {
        AdEventTracker.trackClick(ad, pad, pname)
    }
}
