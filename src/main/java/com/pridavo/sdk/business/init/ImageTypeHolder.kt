package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.storage.KeyValueStore

/**
 * Records, per popup type, that a popup was shown through to its end, so it is not offered again.
 */
object ImageTypeHolder {
    enum class ImageType(val typeName: String) { CHARGE("pay"), LOGIN("login"), REVIEW("review") }

    val tracker get() = this

    fun logShown(type: ImageType) = KeyValueStore.getStorage().encodeBool("popup_${type.typeName}", true)

    fun isShown(type: ImageType) = KeyValueStore.getStorage().decodeBool2("popup_${type.typeName}")
}
