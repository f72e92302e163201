package com.pridavo.sdk.business.ad

import com.pridavo.sdk.common.event.EventHandlerContext

class BannerManager {
    /**
     * Each nested class passes one BannerManager handler on as a three-argument function and keeps
     * a strong reference to its receiver.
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

    private class BannerShowCallback(
        private val receiver: BannerManager,
    ) : Function3<Int, ShowOptions, EventHandlerContext, Unit> {
        override fun invoke(p1: Int, p2: ShowOptions, p3: EventHandlerContext) {
            receiver.onShow(p1, p2, p3)
        }
    }
}
