/*
 * Implements every push listener callback and the static initializer with empty bodies, so any
 * event delivered here is accepted and ignored.
 */
package com.pridavo.sdk.business.push

class EmptyPushListener : PushEventListener {
    override fun onReg(param: Map<PushKey, Any>) {

    }

    override fun onAdRevenue(param: Map<PushKey, Any>) {

    }

    override fun onAdClick(param: Map<PushKey, Any>) {

    }

    override fun onLogin(param: Map<PushKey, Any>) {

    }

    companion object {
        @JvmStatic
        fun initialize() {
        }
    }
}
