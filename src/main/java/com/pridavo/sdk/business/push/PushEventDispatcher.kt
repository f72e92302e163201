/*
 * Fans a push event out to a fixed set of listeners built once from PushRegistry. Each
 * event kind is mapped to exactly one listener callback, and every listener gets the same
 * parameter map in list order. A listener that throws is logged under a tag specific to the event
 * kind. That failure is contained to that listener, so the rest of the list still runs.
 */
package com.pridavo.sdk.business.push

import com.pridavo.sdk.common.logger.GlobalLogger

object PushEventDispatcher {
    @JvmField
    val listeners: List<PushEventListener> = PushRegistry.createListeners()
    /**
     * The tags are functions so the string is only produced inside the logging lambda when an
     * error is actually logged.
     */
    private fun regErrorTag() = "pushReg_error"
    private fun loginErrorTag() = "pushLogin_error"
    private fun adRevenueErrorTag() = "pushAdRevenue_error"
    private fun adClickErrorTag() = "pushAdClick_error"
    /**
     * Reg goes to onReg, Login to onLogin, AdRevenue to onAdRevenue and AdClick to onAdClick.
     */
    fun dispatch(event: PushEventType, param: Map<PushKey, Any>) {
        when (event) {
            PushEventType.Reg -> {
                listeners.forEach { listener ->
                    try {
                        listener.onReg(param)
                    } catch (e: Throwable) {
                        GlobalLogger.error(e) { regErrorTag() }
                    }
                }
            }
            PushEventType.Login -> {
                listeners.forEach { listener ->
                    try {
                        listener.onLogin(param)
                    } catch (e: Throwable) {
                        GlobalLogger.error(e) { loginErrorTag() }
                    }
                }
            }
            PushEventType.AdRevenue -> {
                listeners.forEach { listener ->
                    try {
                        listener.onAdRevenue(param)
                    } catch (e: Throwable) {
                        GlobalLogger.error(e) { adRevenueErrorTag() }
                    }
                }
            }
            PushEventType.AdClick -> {
                listeners.forEach { listener ->
                    try {
                        listener.onAdClick(param)
                    } catch (e: Throwable) {
                        GlobalLogger.error(e) { adClickErrorTag() }
                    }
                }
            }
        }
    }
}
