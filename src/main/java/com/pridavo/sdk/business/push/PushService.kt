package com.pridavo.sdk.business.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pridavo.sdk.business.down.DownEventManager

/**
 * The messaging service: data messages ({_e, _d, _v}) go to the down events, a new token to
 * DownEventManager.onTokenReady.
 */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        DownEventManager.handleEvent(message.data)
    }

    override fun onNewToken(token: String) {
        DownEventManager.onTokenReady(token)
    }

    companion object {
        // Created here once, as the system creates a declared messaging service.
        private val service = lazy { PushService().apply { onCreate() } }

        fun start() {
            service.value
        }
    }
}
