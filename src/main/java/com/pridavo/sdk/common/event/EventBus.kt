/*
 * Routes events between handlers on one bus. Integer codes 0..9999 name events, and ids from 10000
 * up name function observers. Posted Event requests and their CallbackMessage replies go to the
 * caller registered under the event id. Receivers and observers are notified by dispatch, while
 * handlers that wait on other events keep their work queued until every watched event has fired,
 * as recorded in firedEvents. Until start runs, posted messages and dispatched events are
 * buffered, then replayed in that order.
 */
package com.pridavo.sdk.common.event

import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

class EventBus {

    companion object {
        /**
         * Inclusive range of event codes: checkEventId rejects anything outside it, and dispatch
         * records only numbers inside it as fired.
         */
        const val EVENT_ID_MIN=0
        const val EVENT_ID_MAX=9999

        /**
         * Only compared in registerHandler, where a counter equal to it is reset to 10000.
         */
        const val EVENT_ID_UNSET=-9999

        /**
         * Sent as the err value of the reply that post gives when no caller is registered for an
         * event id.
         */
        const val EVENT_ID_NONE=-1

        private val logger = ClassLogger(EventBus::class)

        fun callerNotFoundMessage(message: Event<*, *>) = "caller not found,$message"
        fun callerNotFoundMessage(message: CallbackMessage) = "caller not found,$message"
        fun callerBusyMessage(handler: EventHandler<*>, message: Event<*, *>) ="caller is calling," + handler.handlerId + "," + message
        fun callerNotReadyMessage(handler: EventHandler<*>, message: Event<*, *>) ="caller watch events not ready," + handler.handlerId + "," + message
        fun receiverNotReadyMessage(handler: ReceiverHandler<*>, code: Int) ="receiver watch events not ready," + handler.handlerKey + "," + SdkDiagnostics.describeCode(code)
    }

    // ===== State =====
    class ListenerSet {
        /**
         * Each list is created on first request, so the getters never return null and a code with
         * no entries of a kind holds no list.
         */
        private var observers: ArrayList<BasicHandler<*>>? = null
        private var receivers: ArrayList<ReceiverHandler<*>>? = null
        private var handlers: ArrayList<AbstractHandler<*, *>>? = null

        fun getObservers(): ArrayList<BasicHandler<*>> {
            if (observers == null) {
                observers = ArrayList()
            }
            return observers!!
        }

        fun getReceivers(): ArrayList<ReceiverHandler<*>> {
            if (receivers == null) {
                receivers = ArrayList()
            }
            return receivers!!
        }

        fun getHandlers(): ArrayList<AbstractHandler<*, *>> {
            if (handlers == null) {
                handlers = ArrayList()
            }
            return handlers!!
        }

        companion object {
            fun create(): ListenerSet {
                return ListenerSet()
            }
        }
    }

    /**
     * One caller per event id: attachHandler overwrites an earlier caller with the same
     * handlerKey.
     */
    private val callers = mutableMapOf<Int, EventHandler<*>>()
    /**
     * Keyed by event code for registered listeners, or by handler id (10000 and up) for observers
     * added through registerHandler.
     */
    private val listeners = mutableMapOf<Int, ListenerSet>()
    /**
     * Codes 0..9999 that dispatch has seen since their last unregisterEvents. matchesStates checks
     * and callWithTimeout read it.
     */
    private val firedEvents = mutableSetOf<Int>()
    /**
     * False until start. While false, post and dispatch buffer into the two pending lists.
     */
    private var ready: Boolean = false
    private var nextHandlerId = 10000 // 0 ~ 9999保留给事件码
    /**
     * Set to null by start after replay, so the safe calls on these lists do nothing from then on.
     */
    private var pendingMessages: MutableList<Event<*, *>>? = mutableListOf()
    private var pendingEvents: MutableList<Pair<Int, Any?>>? = mutableListOf()

    // ===== Registration =====

    fun registerObservers(vararg obs: BasicHandler<*>) {
        for (ob in obs) {
            val eventSet = ob.listenedEvents
            for (num in eventSet) {
                checkEventId(num)
                // The first listener for a code creates its ListenerSet. An out-of-range code
                // throws from checkEventId before anything is stored for it, but codes of the same
                // observer handled earlier stay registered.
                val registeredItem = listeners[num] ?: ListenerSet.create().also { listeners[num] = it }
                registeredItem.getObservers().add(ob)
            }
        }
    }

    /**
     * Removes by identity (===) from every event the observer lists, duplicates included. Emptied
     * ListenerSets stay in the map, so hasListeners keeps returning true.
     */
    fun unregisterObserver(ob: BasicHandler<*>) {
        val eventSet = ob.listenedEvents
        for (num in eventSet) {
            val registeredItem = listeners[num] ?: continue
            val toDelete = ArrayList<BasicHandler<*>>()
            for (registered in registeredItem.getObservers()) {
                if (registered === ob) {
                    toDelete.add(registered)
                }
            }
            if (toDelete.isNotEmpty()) {
                registeredItem.getObservers().removeAll(toDelete)
            }
        }
    }

    /**
     * Drops observers, receivers and handlers for num together, unlike unregisterObserver.
     */
    fun removeListeners(num: Int) {
        listeners.remove(num)
    }

    /**
     * Only forgets that these events fired. Listeners remain, and later state checks and
     * callWithTimeout wait for the next dispatch.
     */
    fun unregisterEvents(vararg nums: Int) {
        for (num in nums) {
            firedEvents.remove(num)
        }
    }

    /**
     * The observer is filed under the returned id, not under num, so it is reached by dispatch(id,
     * obj). For example, the first call returns 10000 and the next returns 10001. num only goes
     * into the FunctionHandler.
     */
    fun <T> registerHandler(num: Int, fn: (Int, T, EventHandlerContext) -> Unit): Int {
        if (nextHandlerId == EVENT_ID_UNSET) {
            nextHandlerId = 10000
        }
        val id = nextHandlerId
        nextHandlerId += 1
        val handler = FunctionHandler(id, fn, num)
        val registeredItem = listeners[id] ?: ListenerSet.create().also { listeners[id] = it }
        registeredItem.getObservers().add(handler)
        return id
    }

    fun <T> register(fn: (Int, T, EventHandlerContext) -> Unit): Int {
        return registerHandler(1, fn)
    }

    fun checkEventId(num: Int) {
        if (num < EVENT_ID_MIN || num > EVENT_ID_MAX) {
            val e = RuntimeException("event(${num})必须在[${EVENT_ID_MIN},${EVENT_ID_MAX}]范围内")
            SdkDiagnostics.reportException(e)
            throw e
        }
    }

    /**
     * An EventHandler becomes the caller for its key, and a ReceiverHandler joins the receivers
     * for its key. The handler is then also listed under each event in eventStates, so a dispatch
     * of those events can retry its queue.
     */
    fun attachHandler(tag: String?, handler: AbstractHandler<*, *>) {
        checkEventId(handler.handlerKey)
        handler.tag = tag
        when (handler) {
            is EventHandler<*> -> {
                callers[handler.handlerKey] = handler
            }

            is ReceiverHandler<*> -> {
                val registered = listeners[handler.handlerKey] ?: ListenerSet.create().also { listeners[handler.handlerKey] = it }
                registered.getReceivers().add(handler)
            }
        }
        val eventSet = handler.eventStates
        if (eventSet != null) {
            for (num in eventSet) {
                checkEventId(num)
                val registeredItem = listeners[num] ?: ListenerSet.create().also { listeners[num] = it }
                registeredItem.getHandlers().add(handler)
            }
        }
    }

    /**
     * Handlers are tagged with the manager's simple class name. bindQueue runs last, after all of
     * the manager's handlers and observers are registered.
     */
    fun registerManager(manager: EventSource) {
        for (eventHandler in manager.handlers) {
            attachHandler(manager::class.simpleName, eventHandler)
        }
        val observers = manager.listeners
        if (observers.isNotEmpty()) {
            registerObservers(*observers.toTypedArray())
        }
        manager.bindQueue(this)
    }

    // ===== Dispatch =====
    fun start(vararg managers: EventSource) {
        // ready is set before the replay, so replayed post and dispatch calls go through instead
        // of being buffered again. Messages replay before events, so a replayed request may find
        // its caller's states unmet and wait in its queue until the buffered events fire.
        for (manager in managers) {
            registerManager(manager)
        }
        ready = true
        pendingMessages?.forEach(::post)
        pendingMessages = null
        pendingEvents?.forEach{
            dispatch(it.first,it.second)
        }
        pendingEvents = null
    }

    /**
     * Runs fn on the executor pool. It is unrelated to the Event overload of post below.
     */
    fun post(fn:()->Unit){
        ExecutorDispatcher.executeOnPool(fn)
    }

    fun handleCallback(message: CallbackMessage) {
        val handler = callers[message.eventId]
        if (handler == null) {
            logger.error(tag = "privateCallback") { callerNotFoundMessage(message) }
            SdkDiagnostics.reportException(SdkException("EventQueue=caller_not_found", message.toString()), false)
            return
        }
        // A return value other than the handler's id is dispatched first. That marks eventId as
        // fired before matchesStates is checked below. Init and Login have id 0, so their failures
        // fire nothing.
        if (handler.handlerId != message.returnValue) {
            dispatch(message.eventId, message.returnValue);
        }
        // A non-null follow-up event from the caller runs now if its watched events have fired.
        // Otherwise it waits in the caller's queue for a dispatch of one of them.
        val event = handler.handleMessage(message, this)
        if (event != null) {
            if (handler.matchesStates(firedEvents)) {
                handler.dispatch(event, EventHandlerContext(this))
            }else{
                handler.enqueue(event)
            }
        }
    }

    /**
     * Checks run in this order: missing caller, busy caller, unmet watched events, and only then
     * dispatch to the caller.
     */
    fun post(message: Event<*, *>) {
        if (!ready) {
            pendingMessages?.add(message)
            return
        }
        val handler = callers[message.eventId]
        if (handler == null) {
            logger.error(tag = "privateCall") { callerNotFoundMessage(message) }
            SdkDiagnostics.reportException(SdkException("EventQueue=caller_not_found", message.toString()), false)
            // The requester still gets a reply, with id 0 and err EVENT_ID_NONE, so it is not left
            // without an answer.
            message.dispatch(
                CallbackMessage(
                    message.eventId,
                    0,
                    EVENT_ID_NONE
                )
            )
            return
        }
        // A busy caller queues the message instead of running two at once.
        if (handler.handling) {
            logger.info(tag = "privateCall") { callerBusyMessage(handler, message) }
            handler.enqueue(message)
            return
        }
        if (!handler.matchesStates(firedEvents)) {
            logger.debug(tag = "privateCall") { callerNotReadyMessage(handler, message) }
            handler.enqueue(message)
            return
        }
        handler.dispatch(message, EventHandlerContext(this))
    }

    /**
     * Notifies in a fixed order: receivers, then handlers that watch num, then observers. For
     * example, dispatch(5, x) adds 5 to firedEvents before any check, so a receiver that itself
     * watches 5 already sees it as fired.
     */
    fun dispatch(num: Int, obj: Any?) {
        if (!ready){
            pendingEvents?.add(Pair(num,obj))
            return
        }
        // only event codes are remembered as having fired
        if (num in EVENT_ID_MIN..EVENT_ID_MAX) {
            firedEvents.add(num)
        }
        val registeredItem = listeners[num] ?: return
        val message = Pair(num,obj)

        // The range reads the list size once. getOrNull yields null instead of throwing if the
        // list shrinks while listeners run, and entries added during the loop are not visited.
        for(i in 0 until registeredItem.getReceivers().size){
            val item = registeredItem.getReceivers().getOrNull(i);
            if (item != null){
                if (item.matchesStates(firedEvents)){
                    item.handleAndDrain(message,EventHandlerContext(this))
                } else {
                    logger.debug(tag = "privateSend") { receiverNotReadyMessage(item, num) }
                    item.enqueue(message)
                }
            }
        }
        // These handlers watch num. Those with queued work whose watched events have now all fired
        // process their queue.
        for (i in 0 until registeredItem.getHandlers().size) {
            val item = registeredItem.getHandlers().getOrNull(i);
            if (item != null && item.hasPending() && item.matchesStates(firedEvents)) {
                item.processQueue(EventHandlerContext(this))
            }
        }
        // Unchecked cast: obj is handed to each observer as is.
        for(i in 0 until registeredItem.getObservers().size){
            (registeredItem.getObservers().getOrNull(i) as BasicHandler<Any?>?)?.dispatch(num, obj, EventHandlerContext(this))
        }

    }

    private fun cancelTimeout(fired: AtomicBoolean, bus: EventBus, listener: OneShotListener, fn: (Boolean) -> Unit) {
        // fired is shared with the OneShotListener. Only the first to flip it wins, so fn(false) runs
        // at most once, and not at all if fired is already true.
        if (!fired.compareAndSet(false, true)) {
            return
        }
        // Unregistering before fn(false) keeps a later dispatch of the event from reaching this
        // listener.
        bus.unregisterObserver(listener)
        fn(false)
    }

    /**
     * Calls fn(true) at once if num has already fired. Otherwise a one-shot observer waits for it,
     * and when timeout is above zero a main-thread timer set to that many seconds (3 gives 3 s)
     * can call fn(false) through cancelTimeout. With a timeout of 0 or less there is no timer, so
     * fn is called only if the event fires.
     */
    fun callWithTimeout(num: Int, timeout: Int, fn: (Boolean)->Unit){
        if (firedEvents.contains(num)){
            fn(true)
            return
        }
        val onEvent: (Int, Any?, EventHandlerContext) -> Unit = { i, obj, it -> fn(true) }
        val fired = atomic(false)
        val listener = OneShotListener(onEvent, fired)
        listener.listenEvents(num)
        registerObservers(listener)
        if (timeout > 0) {
            ExecutorDispatcher.postMainDelayed(timeout.seconds) {
                cancelTimeout(fired, this, listener, fn)
            }
        }
    }

    fun isEventReady(num: Int): Boolean {
        return firedEvents.contains(num)
    }

    /**
     * True whenever a ListenerSet exists for num, even one whose lists are all empty.
     */
    fun hasListeners(num: Int): Boolean {
        return listeners.containsKey(num)
    }
}
