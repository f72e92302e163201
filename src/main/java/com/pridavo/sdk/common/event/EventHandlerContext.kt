/*
 * Passed to handlers so they can reach the bus that runs them.
 */
package com.pridavo.sdk.common.event

data class EventHandlerContext(val eventQueue: EventBus)
