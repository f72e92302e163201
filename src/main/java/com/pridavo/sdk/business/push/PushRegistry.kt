package com.pridavo.sdk.business.push

/**
 * The push listeners: the list PushEventDispatcher fans out to, and their set-up at SDK init.
 */
class PushRegistry {
    fun startListening() {
        EmptyPushListener.initialize()
    }

    companion object {
        private val instance = PushRegistry()

        fun getInstance(): PushRegistry = instance

        fun createListeners(): List<PushEventListener> = listOf(EmptyPushListener())
    }
}
