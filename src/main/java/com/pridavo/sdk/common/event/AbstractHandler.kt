/*
 * Base for queued handlers. A handler keeps the event states it requires and a first-in, first-out
 * queue of pending items; subclasses decide how dispatch runs and when the queue drains.
 */
package com.pridavo.sdk.common.event

abstract class AbstractHandler<T1, T2>(val handlerKey: Int, val func: (Int, T1, EventHandlerContext) -> Unit) {
    var tag: String? = null
    fun addEvents(vararg e: Int): AbstractHandler<T1, T2> {
        if (eventStates == null) {
            eventStates = LinkedHashSet()
        }
        for (i in e) {
            eventStates!!.add(i)
        }
        return this
    }
    infix fun enqueue(data: T2) = pendingQueue.add(data)
    fun hasPending() = pendingQueue.isNotEmpty()
    var eventStates: MutableSet<Int>? = null
    val pendingQueue: ArrayDeque<T2> = ArrayDeque()
    /**
     * With no states added, the handler matches any set of states; otherwise every added state
     * must be present.
     */
    open fun matchesStates(states: Set<Int>): Boolean =
        eventStates?.all { it in states } ?: true
    abstract fun processQueue(context: EventHandlerContext)
    abstract fun dispatch(data: T2, context: EventHandlerContext)
}
