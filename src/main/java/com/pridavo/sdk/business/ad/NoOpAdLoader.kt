/*
 * A loader that never succeeds. requestLoad reports an AdNotSupport error straight through its
 * callback, and doLoad reports the same error to the show session. Because it is disabled,
 * finishLoad never schedules a retry for it.
 */
package com.pridavo.sdk.business.ad

import com.pridavo.sdk.business.LocalizedException
import com.pridavo.sdk.business.TextKey

object NoOpAdLoader : AdLoader() {
    const val ENABLED: Boolean = false
    const val UNNAMED = ""

    override val isEnabled: Boolean
        get() = ENABLED

    override val unionName: String
        get() = UNNAMED

    override fun doLoad(ad: AdInfo, pad: AdPad, listener: AdShowSession) {
        listener.onShowError(LocalizedException(TextKey.AdNotSupport))
    }

    override fun requestLoad(fn: (AdPad?, Throwable?) -> Unit) {
        fn.invoke(null, LocalizedException(TextKey.AdNotSupport))
    }
}
