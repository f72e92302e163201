/*
 * Callbacks for the user and ad events, keyed by PushKey parameters.
 */
package com.pridavo.sdk.business.push

interface PushEventListener {
    fun onReg(param: Map<PushKey, Any>)

    fun onAdRevenue(param: Map<PushKey, Any>)

    fun onAdClick(param: Map<PushKey, Any>)

    fun onLogin(param: Map<PushKey, Any>)
}
