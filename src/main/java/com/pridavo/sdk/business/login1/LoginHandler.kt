package com.pridavo.sdk.business.login1

/**
 * A provider's sign-in: finish gets the provider's token map or an error.
 */
interface LoginHandler {
    fun login(finish: (Map<String, String>?, Throwable?) -> Unit)
    fun logout() {}
    fun release() {}
}
