/*
 * Applies "seg" data by storing it in the review prompt config, committing at once.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.init.ReviewPrompt

class SegmentDownEventHandler : DownEventHandler("seg") {
    override fun handleData(data: String): Boolean {
        ReviewPrompt.configHelper.storeData("seg", data)
        return false
    }
}
