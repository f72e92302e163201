package com.pridavo.sdk.business.float_

/**
 * Told once the account is deleted and the dialogs are closed.
 */
interface DeleteCallback {
    fun onDeleted()
}
