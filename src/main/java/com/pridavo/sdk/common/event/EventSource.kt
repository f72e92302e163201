/*
 * Supplies handlers and optional listeners to a bus; bindQueue does nothing by default.
 */
package com.pridavo.sdk.common.event

interface EventSource {
    val handlers: List<AbstractHandler<*, *>>
    val listeners: List<BasicHandler<*>>
        get() = emptyList()
    fun bindQueue(queue: EventBus) {}
}
