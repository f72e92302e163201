package com.pridavo.sdk.business.push

/**
 * The events PushEventDispatcher hands to the push listeners.
 */
enum class PushEventType {
    Reg,
    Login,
    AdRevenue,
    AdClick,
}
