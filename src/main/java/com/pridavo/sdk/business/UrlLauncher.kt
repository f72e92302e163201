/*
 * Opens a URL by first offering it to YingxiongmaoxiantuanBusiness. Only when that call returns
 * false is an alert built with the URL as its action and shown.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.helper.dialog.AlertBuilder

object UrlLauncher {
    fun openUrl(open: Boolean, url: String, data: Any? = null) {
        if (YingxiongmaoxiantuanBusiness.openUrl(open, url, data)) {
            return
        }

        AlertBuilder(null, "", open).withAction(url, data).show()
    }
}
