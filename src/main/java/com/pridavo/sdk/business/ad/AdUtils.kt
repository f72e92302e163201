package com.pridavo.sdk.business.ad

import java.util.UUID

object AdUtils {
    /** A new id for each ad request, without dashes. */
    fun nextRequestId(): String = UUID.randomUUID().toString().replace("-", "")

    /** The "union" code sent with an ad event is the platform's own name. */
    fun platformCode(platform: String?): String? = platform
}
