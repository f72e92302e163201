/*
 * Login handler that passes finish to AccountLogin with YingxiongmaoxiantuanBusiness as bridge;
 * release has nothing to free.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness

class AccountLoginProvider : LoginHandler {
    override fun login(finish: (Map<String, String>?, Throwable?) -> Unit) {
        AccountLogin.login(YingxiongmaoxiantuanBusiness, finish)
    }

    override fun release() {
    }
}
