/*
 * Manages one banner slot: it picks the best available banner across the platforms' banner
 * loaders, places it, and keeps a refresh cycle going. On an auto-refreshable container, doShow
 * triggers loads after 10 seconds and reruns itself after 30. The autoRefreshing flag keeps these
 * cycles from overlapping.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.currentTimeMillis
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BannerAdController(val position: BannerManager.AdPosition) {
    val adProviders: List<BannerAdLoader> by lazy(::createAdProviders)
    var currentAd: BannerAd? = null
    var autoRefreshing: Boolean = false

    fun doShow(force: Boolean) {
        val banner = BannerHolder.bannerContainer
        if (!banner.isContainerVisible()) {
            GlobalLogger.log {
                "BannerManager doShow view is not visible"
            }
            return
        }
        // A forced call bypasses a running cycle only on an auto-refreshable container; otherwise
        // a set flag blocks even forced calls.
        if (banner.isAutoRefreshable()) {
            if (!force && autoRefreshing) {
                GlobalLogger.log {
                    "BannerManager doShow enableAutoRefresh autoRefreshing"
                }
                return
            }
        } else if (autoRefreshing) {
            GlobalLogger.log {
                "BannerManager doShow autoRefreshing"
            }
            return
        }
        val bestAd = selectBestAd()
        if (bestAd != null) {
            // The slot is emptied only when the winner has a different name, and the old ad's
            // platform is told before the new ad is placed.
            if (currentAd != null && currentAd!!.adName != bestAd.adName) {
                banner.clearContainer(position)
            }
            currentAd?.platform?.onPadPlaced(currentAd!!, position)
            bestAd.platform.replacePad(bestAd, position)
            currentAd = bestAd
        }
        // For example, a forced show at 0 s loads at 10 s, and doShow(false) at 30 s repeats the
        // cycle; a forced call in between adds another load but no second 30 s timer.
        if (banner.isAutoRefreshable()) {
            ExecutorDispatcher.postMainDelayed(10.0.toDuration(DurationUnit.SECONDS)) {
                refreshAds()
            }
            GlobalLogger.log {
                "BannerManager autoRefreshing=$autoRefreshing"
            }
            if (!autoRefreshing) {
                autoRefreshing = true
                ExecutorDispatcher.postMainDelayed(30.0.toDuration(DurationUnit.SECONDS)) {
                    autoRefreshing = false
                    doShow(false)
                }
            }
        } else {
            if (bestAd != null) {
                // Without auto-refresh the flag is set once an ad is shown, which makes later
                // calls here return early while it stays set.
                autoRefreshing = true
            }
        }
    }

    fun selectBestAd(): BannerAd? {
        val availableAds = mutableListOf<BannerAd>()
        val currentTime = currentTimeMillis()

        adProviders.forEach { it.collectPad(currentTime, availableAds) }

        // Zero or one candidate is returned as is, with no ecpm hints.
        if (availableAds.size <= 1) {
            return availableAds.firstOrNull()
        }
        if (availableAds.size > 1) {
            availableAds.sortWith(AdPriorityComparator())
        }
        val bestAd = availableAds[0]
        val secondBestAd = availableAds[1]
        // After sorting, for [X, Y, Z], X gets Y's ecpm and network, while Y and Z each get X's.
        availableAds.forEachIndexed { index, ad ->
            if (index == 0) {
                ad.onSecondEcpmHint(secondBestAd.ecpm, secondBestAd.network)
            } else {
                ad.onFirstEcpmHint(bestAd.ecpm, bestAd.network)
            }
        }
        return bestAd
    }

    fun refreshAds() {
        val now = currentTimeMillis()
        for (adProvider in adProviders)
            adProvider.load(now)
    }

    companion object {
        private fun createAdProviders(): List<BannerAdLoader> {
            return AdPlatformRegistry.platforms.mapNotNull { it.bannerLoader }
        }
    }
}
