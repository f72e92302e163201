/*
 * Login handler that opens TransferHelper's login UI with YingxiongmaoxiantuanBusiness, passing
 * finish through; release has nothing to free.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness

class TransferLoginProvider : LoginHandler {
    override fun login(finish: (Map<String, String>?, Throwable?) -> Unit) {
        TransferHelper.openLoginUi(YingxiongmaoxiantuanBusiness, finish)
    }

    override fun release() {
    }
}
