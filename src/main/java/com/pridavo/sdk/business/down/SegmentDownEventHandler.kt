/*
 * Applies "seg" data by storing it in the segment config, committing at once.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.init.SegmentConfig

class SegmentDownEventHandler : DownEventHandler("seg") {
    override fun handleData(data: String): Boolean {
        SegmentConfig.storeData("seg", data)
        return false
    }
}
