package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.init.ImageTypeHolder.ImageType

/**
 * Asks the server config for a popup's text ("<type>_popup_text"). Result status: 0 the config
 * request failed, 1 the text is there, 2 no text is set, 3 this popup was already shown through.
 */
object PopupConfigLoader {
    enum class Kind(val type: ImageType) { REVIEW(ImageType.REVIEW) }

    class Result(val status: Int, val text: String? = null)

    fun fetch(kind: Kind, fn: (Result) -> Unit) {
        RemoteConfig.fetchConfigs { ok ->
            val text = RemoteConfig.getConfig("${kind.type.typeName}_popup_text")
            fn(
                when {
                    ok == 0 -> Result(0)
                    ImageTypeHolder.isShown(kind.type) -> Result(3)
                    text.isEmpty() -> Result(2)
                    else -> Result(1, text)
                }
            )
        }
    }
}
