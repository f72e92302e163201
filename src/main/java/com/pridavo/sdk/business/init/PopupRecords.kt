package com.pridavo.sdk.business.init

import com.pridavo.sdk.common.storage.KeyValueStore

/**
 * The popup types, and which popups were followed through to their end (kept per type), so they
 * are not offered again.
 */
object PopupRecords {
    /**
     * The remote popups that show an image: the charge, login and review popups.
     */
    enum class ImageType(val typeName: String) {
        CHARGE("charge"),
        LOGIN("login"),
        REVIEW("review"),
    }

    fun record(type: ImageType) = KeyValueStore.getInstance().encodeBool("popup_${type.typeName}", true)

    fun isRecorded(type: ImageType) = KeyValueStore.getInstance().decodeBool("popup_${type.typeName}")
}
