package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.init.PopupRecords.ImageType

/**
 * The remote image popups: a type's popup is the image remote config "<type>_popup_img" names,
 * opening the link "<type>_popup_url" when tapped; its event type is 1 when there is an image.
 */
object ImagePopupConfig {
    class Event(val type: Int, val data: String, val extra: String)

    fun register(type: ImageType, fn: (Event) -> Unit) {
        val image = RemoteConfig.getConfig("${type.typeName}_popup_img")
        fn(Event(if (image.isEmpty()) 0 else 1, image, RemoteConfig.getConfig("${type.typeName}_popup_url")))
    }

    /** The popup's link was opened: the popup was followed through. */
    fun record(type: ImageType) = PopupRecords.record(type)
}
