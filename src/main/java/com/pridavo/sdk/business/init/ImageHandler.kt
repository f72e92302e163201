package com.pridavo.sdk.business.init

object ImageHandler {
    /**
     * The remote popups that show an image: the charge, login and review popups.
     */
    enum class ImageType(val typeName: String) {
        CHARGE("charge"),
        LOGIN("login"),
        REVIEW("review"),
    }
}
