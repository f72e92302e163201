/*
 * Connects banner events to one BannerAdController per slot and to the shared container in
 * BannerHolder. The handlers list maps event codes to small Function3 wrappers, which forward to
 * the on* methods; init and show also fire on the Init event. controllers stays empty until onInit
 * runs, so a resume before that does nothing.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.ad.AdPlacement.ShowOptions
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.executor.ExecutorDispatcher

/**
 * Handles the banner events on the main thread (they touch views): init builds the container and
 * starts loading, show puts the container on screen and the best banner in it, hide hides it, and a
 * resume shows again while visible.
 */
class BannerManager : EventSource {
    /**
     * CENTER is used on single-banner screens, LEFT and RIGHT on dual ones.
     */
    enum class AdPosition { CENTER, LEFT, RIGHT }

    /**
     * Replaced as a whole in onInit and only read elsewhere.
     */
    private var controllers: List<BannerAdController> = emptyList()

    /**
     * Built fresh on every read.
     */
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(
            ReceiverHandler(EventCode.AdBannerInit.ordinal, BannerInitCallback(this)).addEvents(EventCode.Init.ordinal),
            ReceiverHandler(EventCode.AdBannerShow.ordinal, BannerShowCallback(this)).addEvents(EventCode.Init.ordinal),
            ReceiverHandler(EventCode.AdBannerHide.ordinal, BannerHideCallback(this)),
            ReceiverHandler(EventCode.OnResume.ordinal, BannerResumeCallback(this)),
        )

    /**
     * A large screen holds two banners side by side, any other one banner across.
     */
    fun onInit(id: Int, data: Any?, context: EventHandlerContext) = ExecutorDispatcher.runOnMainThread {
        val container = BannerHolder.bannerContainer
        val dual = container.isLargeScreen()
        container.initContainers(dual)
        controllers = if (dual) {
            listOf(BannerAdController(AdPosition.LEFT), BannerAdController(AdPosition.RIGHT))
        } else {
            listOf(BannerAdController(AdPosition.CENTER))
        }
        // Loading starts at init, so candidates can exist by the first show.
        controllers.forEach { it.refreshAds() }
    }

    fun onShow(id: Int, options: ShowOptions, context: EventHandlerContext) = ExecutorDispatcher.runOnMainThread {
        BannerHolder.bannerContainer.showContainer(options.atBottom)
        // Forced, so on an auto-refreshable container a running refresh cycle does not block
        // placement right after showing.
        controllers.forEach { it.doShow(true) }
    }

    fun onHide(id: Int, data: Any?, context: EventHandlerContext) = ExecutorDispatcher.runOnMainThread {
        // Only the view is hidden; the controllers and their timers keep running, and their doShow
        // calls return early while it is hidden.
        BannerHolder.bannerContainer.hideContainer()
    }

    fun onResume(id: Int, data: Any?, context: EventHandlerContext) = ExecutorDispatcher.runOnMainThread {
        // Not forced, so a controller inside its refresh window is left alone.
        controllers.forEach { it.doShow(false) }
    }

    /**
     * These wrappers adapt the methods to the Function3 form that ReceiverHandler takes and pass
     * the arguments through unchanged.
     */
    private class BannerInitCallback(
        private val receiver: BannerManager,
    ) : Function3<Int, Any?, EventHandlerContext, Unit> {
        override fun invoke(p1: Int, p2: Any?, p3: EventHandlerContext) {
            receiver.onInit(p1, p2, p3)
        }
    }

    private class BannerHideCallback(
        private val receiver: BannerManager,
    ) : Function3<Int, Any?, EventHandlerContext, Unit> {
        override fun invoke(p1: Int, p2: Any?, p3: EventHandlerContext) {
            receiver.onHide(p1, p2, p3)
        }
    }

    private class BannerResumeCallback(
        private val receiver: BannerManager,
    ) : Function3<Int, Any?, EventHandlerContext, Unit> {
        override fun invoke(p1: Int, p2: Any?, p3: EventHandlerContext) {
            receiver.onResume(p1, p2, p3)
        }
    }

    /**
     * Same as the others but with a ShowOptions payload, which onShow reads for the edge.
     */
    private class BannerShowCallback(
        private val receiver: BannerManager,
    ) : Function3<Int, ShowOptions, EventHandlerContext, Unit> {
        override fun invoke(p1: Int, p2: ShowOptions, p3: EventHandlerContext) {
            receiver.onShow(p1, p2, p3)
        }
    }
}
