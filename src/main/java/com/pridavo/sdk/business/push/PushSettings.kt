/*
 * Implements every push listener callback and the static initializer with empty bodies, so any
 * event delivered here is accepted and ignored.
 */
package com.pridavo.sdk.business.push

class PushSettings : PushEventListener {
    override fun onLaunch(param: Map<PushKey, Any>) {

    }

    override fun onResume(param: Map<PushKey, Any>) {

    }

    override fun onPause(param: Map<PushKey, Any>) {

    }

    override fun onReceive(param: Map<PushKey, Any>) {

    }

    companion object {
        @JvmStatic
        fun initialize() {
        }
    }
}
