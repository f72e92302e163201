/*
 * Event handler that calls hook with the event before each dispatch, and with the message after
 * the matching handleMessage.
 */
package com.pridavo.sdk.common.event

class HookedEventHandler<T>(
    handlerKey: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    private val hook: (e: Event<*, *>?, m: CallbackMessage?) -> Unit,
    handlerId: Int? = null,
) : EventHandler<T>(handlerKey, func, handlerId) {
    private var hookPending = false
    override fun handleMessage(c: CallbackMessage, l: EventBus): Event<*, *>? {
        val next = super.handleMessage(c, l)
        // hookPending makes the after-hook fire once per dispatch, and not for a message that
        // arrives with no dispatch before it.
        if (hookPending) {
            hookPending = false
            hook(null, c)
        }
        return next
    }
    override fun dispatch(data: Event<*, *>, context: EventHandlerContext) {
        hook(data, null)
        hookPending = true
        super.dispatch(data, context)
    }
}
