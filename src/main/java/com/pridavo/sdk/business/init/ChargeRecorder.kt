package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.init.ImageHandler.ImageType
import com.pridavo.sdk.common.storage.KeyValueStore

/**
 * The remote image popups: a type's popup is the image remote config "<type>_popup_img" names,
 * opening the link "<type>_popup_url" when tapped; its event type is 1 when there is an image.
 */
object ChargeRecorder {
    class Event(val type: Int, val data: String, val extra: String)

    fun register(type: ImageType, fn: (Event) -> Unit) {
        val image = RemoteConfig.getConfig("${type.typeName}_popup_img")
        fn(Event(if (image.isEmpty()) 0 else 1, image, RemoteConfig.getConfig("${type.typeName}_popup_url")))
    }

    /** Keeps when the popup's link was last opened. */
    fun record(type: ImageType) {
        KeyValueStore.getInstance().encodeLong("popup_click_${type.typeName}", System.currentTimeMillis())
    }
}
