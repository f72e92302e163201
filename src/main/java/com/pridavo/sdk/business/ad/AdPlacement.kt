package com.pridavo.sdk.business.ad

object AdPlacement {
    /** Where a banner is shown: the caller's placement name and the screen edge. */
    class ShowOptions(val pname: String, val atBottom: Boolean)
}
