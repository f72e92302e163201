package com.pridavo.sdk.business.push

interface PushEventListener {
    fun onLaunch(param: Map<PushKey, Any>)

    fun onResume(param: Map<PushKey, Any>)

    fun onPause(param: Map<PushKey, Any>)

    fun onReceive(param: Map<PushKey, Any>)
}
