/*
 * Routes the SDK's charge events to handlers that start purchases, load product details and
 * prices, recover or finish pending platform transactions, and report results through posted
 * events and the game's charge callback. Setting the charge callback after login is the entry
 * point: the first time, it starts the coordinator, loads product types into productInfos,
 * preloads type-0 product prices and starts the recovery notifier. Product and transaction
 * requests go through ChargeCoordinator, which answers on one-shot handler ids registered on the
 * event bus. Transactions may then pass a cache check on the charge executor before reaching
 * ChargeFilter. productInfos is the shared store of types, ids and prices that many handlers read
 * and update.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.Stardust_DataChargeProduct
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.ResultCode
import com.pridavo.sdk.business.eventHookLoading
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.util.isDebuggable
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.BasicHandler
import com.pridavo.sdk.common.event.CallbackMessage
import com.pridavo.sdk.common.event.Event
import com.pridavo.sdk.common.event.EventBus
import com.pridavo.sdk.common.event.EventHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.HookedEventHandler
import com.pridavo.sdk.common.event.ReceiverHandler
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.requestEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger

class ChargeManager : EventSource {
    companion object Companion {
        private val LOGGER = ClassLogger(ChargeManager::class)

        /**
         * Debug builds always use "de"; otherwise the user's country code is used, falling back to
         * the configured default locale when it is null.
         */
        val locale: String
            get() {
                if (isDebuggable()) return "de"
                return ApiUrls.userInfo.getCountryCode() ?: ApiUrls.config.defaultLocale
            }
    }

    /**
     * Carries platform transactions to onChargeTransactions; callEventId names the event to
     * answer, and direct selects the path that builds and dispatches results at once.
     */
    internal data class ChargeTransactionsData(
        val callEventId: Int?,
        val trans: List<PlatformTransaction>,
        val direct: Boolean = false
    ) {
        /**
         * Logs only the transaction count, not the transactions themselves.
         */
        override fun toString(): String {
            return "callEvent=$callEventId,trans=${trans.size},direct=$direct"
        }
    }

    /** Remembers the charge's ext from the call and reports the result to the game callback. */
    class ChargeHook {
        var ext: String? = null

        /**
         * Acts only in consolidated mode with the hook enabled. A call message just stores the
         * options' ext. A callback message reads the stored ext and clears it so the next charge
         * starts clean. It then invokes the game callback on the main thread, with success true
         * only when the return value is 1.
         */
        fun hook(callMessage: Event<*, *>?, callbackMessage: CallbackMessage?) {
            eventHookLoading(callMessage, callbackMessage)
            if (ApiUrls.config.chargeHookEnabled) {
                if (ApiUrls.config.isConsolidatedMode) {
                    if (callMessage != null) {
                        ext = (callMessage.payload as Stardust_ChargeOptions).ext
                        return
                    }
                    val ret = callbackMessage!!.returnValue
                    val msg = SdkDiagnostics.describeFallback(callbackMessage.errorCode)
                    val savedExt = ext ?: ""
                    ext = null
                    ExecutorDispatcher.postOnMain {
                        // The charge sent to the game carries only ext and the success flag; other
                        // fields are empty or zero.
                        val charge = Stardust_DataCharge("", savedExt, "", 0, ret == 1, 0L)
                        ApiUrls.chargeCallback.value?.invoke(ret, msg, charge)
                    }
                }
            }
        }
    }

    /**
     * Set only by a successful loadProducts call that had no waiting event; once true,
     * recoverProductsIfNeeded does nothing.
     */
    var productsLoaded = false
    /**
     * Guards the one-time start work in onChargeSetCallback, so repeated callback registrations do
     * not restart the coordinator or the notifier.
     */
    var callbackSet = false
    val coordinator = ChargeCoordinator(this)
    val executor by lazy { ExecutorDispatcher.executorFor("charge") }
    internal val filter by lazy { ChargeFilter(this) }
    internal val recoveryNotifier by lazy { ChargeNotifier(this) }
    val productInfos = ProductInfoStore()

    /**
     * Being a getter, each read builds new handler objects. A fresh ChargeHook is created each
     * time, and its stored ext is shared only by hook calls on that instance.
     */
    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf<AbstractHandler<*, *>>(
            ReceiverHandler(EventCode.ChargeSetCallback.ordinal, ::onChargeSetCallback)
                .addEvents(EventCode.Login.ordinal),
            HookedEventHandler(
                EventCode.Charge.ordinal,
                ::callCharge,
                ChargeHook()::hook
            ).addEvents(EventCode.ChargeSetCallback.ordinal),
            EventHandler(EventCode.ChargeRecoverySilent.ordinal, ::callChargeRecoverySilent).addEvents(
                EventCode.ChargeSetCallback.ordinal,
                EventCode.ChargeCan.ordinal
            ),
            HookedEventHandler(EventCode.ChargeRecovery.ordinal, ::callChargeRecovery, ::eventHookLoading)
                .addEvents(EventCode.ChargeSetCallback.ordinal),
            EventHandler(EventCode.ChargeBonus.ordinal, ::callChargeBonus),
            EventHandler(EventCode.ChargeUnfinish.ordinal, ::callChargeUnfinish),
            EventHandler(EventCode.ChargeProducts.ordinal, ::callChargeProducts).addEvents(
                EventCode.Init.ordinal
            ),
            ReceiverHandler(EventCode.ChargeTransactions.ordinal, ::onChargeTransactions),
            ReceiverHandler(EventCode.ChargeFinished.ordinal, ::onChargeFinished),
            ReceiverHandler(EventCode.ManageSubscriptions.ordinal, ::onManageSubscriptions).addEvents(
                EventCode.Init.ordinal)
        )

    override fun bindQueue(queue: EventBus) {

    }

    override val listeners: List<BasicHandler<*>>
        get() = emptyList()

    /**
     * Splits ids by stored type: 1 and 2 go to the one-time list, 3 to subscriptions, and any
     * other or unknown type goes to both. For ids a (type 1), b (type 3) and c (unknown), the
     * result is ([a, c], [b, c]).
     */
    fun splitByType(list: List<String>): Pair<List<String>, List<String>> {
        val oneTime = ArrayList<String>()
        val subscriptions = ArrayList<String>()
        for (id in list) {
            when (productInfos.typeOf(id)) {
                1, 2 -> {
                    oneTime.add(id)
                }

                3 -> {
                    subscriptions.add(id)
                }

                else -> {
                    oneTime.add(id)
                    subscriptions.add(id)
                }
            }
        }
        return Pair(oneTime, subscriptions)
    }

    /**
     * Reports the order attempt first, then branches on the charge mode: 0 fails at once with
     * ChargeNotSupport, 2 waits for the store, and any other mode starts ChargeHandler.
     */
    private fun callCharge(eventID: Int, options: Stardust_ChargeOptions, ctx: EventHandlerContext) {
        ApiUrls.pushHelper.report(
            "js_order", mapOf(
                "product_id" to options.productId,
                "game_product_id" to options.gameProductId
            )
        )
        when (ApiUrls.chargeMode()) {
            0 -> {
                SdkDiagnostics.reportException(SdkException("charge not support"))
                postEvent(eventID, 0, ResultCode.ChargeNotSupport.ordinal)
            }

            2 -> {
                SdkDiagnostics.reportException(SdkException("charge not ready"))
                // Waits for the store to connect (ChargeCan) or 60 s, then checks the mode again;
                // only mode 1 starts the charge at that point.
                ctx.eventQueue.callWithTimeout(EventCode.ChargeCan.ordinal, 60) { _ ->
                    if (ApiUrls.chargeMode() == 1) {
                        ChargeHandler(this).charge(options)
                    } else {
                        postEvent(eventID, 0, ResultCode.ChargeNotSupport.ordinal)
                    }
                }
            }

            else -> {
                LOGGER.debug { "charge start pid=${options.productId}, gamePid=${options.gameProductId}" }
                // With no productId, the game product id is mapped through productInfos. For
                // gameProductId g1 mapped to p1, the charge runs with p1, while an unmapped id
                // still charges with an empty product id. Both ids empty fails with
                // ChargeParamsError.
                if (options.productId.isEmpty()) {
                    val gameProductId = options.gameProductId
                    if (!gameProductId.isNullOrEmpty()) {
                        val productID = productInfos.lookup(gameProductId) ?: ""
                        ChargeHandler(this).charge(options.clone(productID))
                        return
                    }
                    SdkDiagnostics.reportException(Exception("charge_invalid-productId/gameProductId empty"))
                    postEvent(eventID, 0, ResultCode.ChargeParamsError.ordinal)
                    return
                }
                ChargeHandler(this).charge(options)
            }
        }
    }

    /**
     * Answers on EventCode.ChargeProducts rather than on eventId. The handler registered first
     * receives the platform's product map, stores each price in productInfos and builds the
     * product list. It must exist before requestProducts is called with its id.
     */
    fun callChargeProducts(
        eventId: Int,
        productIds: List<String>,
        ctx: EventHandlerContext,
    ) {
        if (ApiUrls.chargeMode() != 1) {
            LOGGER.info { "callChargeProducts not ready" }
            postEvent(eventId, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        // An empty id list means loading every known product, which needs the product types first.
        val skipPlatformFetch = productIds.isEmpty()
        val consumeId = ctx.eventQueue.registerHandler<Map<String, PlatformProduct>?>(1) { _, platformProducts, _ ->
            LOGGER.info { "callChargeProducts platformProducts=$platformProducts" }
            // A null map means the platform fetch failed, so ChargeProductFail is posted.
            if (platformProducts == null) {
                postEvent(EventCode.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                return@registerHandler
            }
            val products = ArrayList<Stardust_DataChargeProduct>()
            // For the full load, the list follows the map's iteration order.
            if (skipPlatformFetch) {
                for ((key, product) in platformProducts) {
                    productInfos.updatePrice(key, product.money, product.currency)
                    products.add(
                        Stardust_DataChargeProduct(
                            product.id, product.name, product.money, product.currency,
                            productInfos.product(key)?.extra
                        )
                    )
                }
            } else {
                val byId = LinkedHashMap<String, Stardust_DataChargeProduct>()
                for ((key, product) in platformProducts) {
                    productInfos.updatePrice(key, product.money, product.currency)
                    byId[key] = Stardust_DataChargeProduct(
                        product.id, product.name, product.money, product.currency,
                        productInfos.product(key)?.extra
                    )
                }
                // keep the order the caller asked for
                for (id in productIds) {
                    // Ids the platform did not return are dropped; ids [b, a, x] with a map
                    // holding a and b give [b, a].
                    val product = byId[id]
                    if (product != null) {
                        products.add(product)
                    }
                }
            }
            postEvent(EventCode.ChargeProducts.ordinal, 1, ResultCode.Success.ordinal, products)
        }
        LOGGER.info { "callChargeProducts start" }

        // All ids from productInfos.products() are requested once ChargeProductTypes fires or the
        // wait ends; if the store is not ready by then, ChargeProductFail is posted instead.
        if (skipPlatformFetch) {
            // no ids given: wait for the product types and load all of them
            getBus().callWithTimeout(EventCode.ChargeProductTypes.ordinal, 60) { _ ->
                if (!productInfos.isReady()) {
                    SdkDiagnostics.reportException(Exception("chargeProducts_invalid-productInfos fail"))
                    postEvent(EventCode.ChargeProducts.ordinal, 0, ResultCode.ChargeProductFail.ordinal)
                    return@callWithTimeout
                }
                val types = productInfos.products()
                val idsToLoad = ArrayList<String>(types.size)
                for (entry in types.entries) {
                    idsToLoad.add(entry.key)
                }
                coordinator.requestProducts(idsToLoad, 1, consumeId)
            }
            return
        }
        coordinator.requestProducts(productIds, 1, consumeId)
    }

    /**
     * Runs recovery without checking the charge mode, unlike callChargeRecovery.
     */
    private fun callChargeRecoverySilent(eventID: Int, data: Any?, ctx: EventHandlerContext) {
        LOGGER.info { "callChargeRecoverySilent start" }
        coordinator.recover(eventID)
        // In consolidated mode only the coordinator recovers; the bonus check is skipped.
        if (!ApiUrls.config.isConsolidatedMode) ChargeBonusHandler.start()
    }

    /**
     * Does the same work as the silent variant, but only in charge mode 1; other modes answer
     * ChargeNotSupport.
     */
    private fun callChargeRecovery(eventID: Int, unit: Unit, ctx: EventHandlerContext) {
        if (ApiUrls.chargeMode() != 1) {
            postEvent(eventID, 0, ResultCode.ChargeNotSupport.ordinal)
            return
        }
        LOGGER.info { "chargeRecovery start" }
        coordinator.recover(eventID)
        if (!ApiUrls.config.isConsolidatedMode) ChargeBonusHandler.start()
    }

    private fun callChargeBonus(eventID: Int, data: Any?, ctx: EventHandlerContext) {
        ChargeBonusHandler.requestBonus(recoveryNotifier)
    }

    /**
     * A non-string orderSn is passed as null, and a null list from the query becomes Fail.
     */
    private fun callChargeUnfinish(eventID: Int, orderSn: Any?, ctx: EventHandlerContext) {
        ChargeUnfinishManager().queryUnfinish(orderSn as? String) { list ->
            if (list == null) {
                postEvent(eventID, 0, ResultCode.Fail.ordinal)
            } else {
                postEvent(eventID, 1, ResultCode.Success.ordinal, list)
            }
        }
    }

    /**
     * Ignored until a uid exists. The callback is replaced on every call, while the start work
     * runs only the first time. A silent recovery is requested each time.
     */
    private fun onChargeSetCallback(
        eventId: Int,
        callback: (Int, String, Stardust_DataCharge) -> Unit,
        ctx: EventHandlerContext
    ) {
        LOGGER.info { "onChargeSetCallback" }
        if (!ApiUrls.userInfo.hasUid()) {
            LOGGER.info { "don't start because login fail" }
            return
        }
        ApiUrls.chargeCallback.value = callback
        if (!callbackSet) {
            callbackSet = true
            coordinator.start()
            ProductTypeLoader().load { types, source ->
                if (!types.isNullOrEmpty()) {
                    productInfos.update(types, source)
                    sendEvent(EventCode.ChargeProductTypes.ordinal)
                    recoverProductsIfNeeded()
                } else if (source == "") {
                    sendEvent(EventCode.ChargeProductTypes.ordinal)
                }
            }
            // Called here as well as in the loader's callback; productsLoaded keeps a later call
            // from repeating a finished load.
            recoverProductsIfNeeded()
            recoveryNotifier.start()
        }
        requestEvent(EventCode.ChargeRecoverySilent.ordinal) { ret: Int, msg: String, _: Any? ->
            LOGGER.info { "observeStart,recovery silent finish,ret=$ret,msg=$msg" }
        }
    }

    /** Loads the details of the products of type 0 until a load without a waiting caller has succeeded. */
    fun recoverProductsIfNeeded() {
        // Type-0 ids are requested only in charge mode 1 and only when any exist; otherwise a
        // later call tries again. The null callEvent is what lets a successful load set
        // productsLoaded.
        if (productsLoaded) return
        LOGGER.info { "initProductLocales start" }
        val locales = productInfos.load(0)
        if (ApiUrls.chargeMode() == 1 && locales.isNotEmpty()) {
            loadProducts(locales, 3, null)
        }
    }

    /**
     * Registers a one-shot handler for the platform answer and stores any returned prices. It
     * passes the map, possibly null, on to callEvent when one is given. Only a load without
     * callEvent marks products as loaded.
     */
    fun loadProducts(list: List<String>, type: Int, callEvent: Int?) {
        val consumeId = getBus().registerHandler<Map<String, PlatformProduct>?>(1) { _, products, _ ->
            if (products != null) {
                for ((key, product) in products) {
                    productInfos.updatePrice(key, product.money, product.currency)
                }
                if (callEvent == null) {
                    productsLoaded = true
                }
            }
            if (callEvent != null) {
                sendEvent(callEvent, products, true)
            }
        }
        coordinator.requestProducts(list, type, consumeId)
    }

    /**
     * An empty batch answers success with 1, and a missing uid answers NotReady, both before any
     * transaction is touched.
     */
    private fun onChargeTransactions(callID: Int, b_: ChargeTransactionsData, ctx: EventHandlerContext) {
        LOGGER.info { "onChargeTransactions,data=$b_" }
        ctx.eventQueue.unregisterEvents(callID)
        if (b_.trans.isEmpty()) {
            b_.callEventId?.let { postEvent(it, 1, ResultCode.Success.ordinal, 1) }
            return
        }
        val consolidatedToken = ApiUrls.userInfo.getUid()
        if (consolidatedToken.isNullOrEmpty()) {
            b_.callEventId?.let { eventId ->
                postEvent(eventId, 0, ResultCode.NotReady.ordinal)
            }
            return
        }
        // Direct batches skip filtering: each SingleOrderTransaction gets a result built from the
        // uid, is finished and is dispatched to the notifier. Other transaction kinds are left
        // untouched, and the caller gets success.
        if (b_.direct) {
            b_.trans.forEach { t ->
                if (t is SingleOrderTransaction) {
                    val r = t.buildResult(consolidatedToken)
                    t.applyResult(r)
                    t.finish(false)
                    recoveryNotifier.dispatch(t, r, ApiUrls.config.isConsolidatedMode)
                }
            }
            b_.callEventId?.let { eventId ->
                postEvent(eventId, 1, ResultCode.Success.ordinal)
            }
            return
        }
        // Collects product ids of transactions whose type is known and whose applyStateCode
        // returns true; only these are candidates for the cache check below.
        val set = LinkedHashSet<String>()
        b_.trans.forEach {
            val type = productInfos.typeOf(it.productId)
            if (type != null && it.applyStateCode(type)) {
                set.add(it.productId)
            }
        }
        // With no candidates, or for an explicit ChargeRecovery call, the whole batch goes
        // straight to the filter.
        if (set.isEmpty() || b_.callEventId == EventCode.ChargeRecovery.ordinal) {
            filter.submit(b_.trans, b_.callEventId)
            return
        }
        // The one-shot handler receives the checked list; if every transaction was dropped, the
        // caller still gets success with 1.
        val msgEventID = ctx.eventQueue.registerHandler<List<PlatformTransaction>>(1) { _, data, _ ->
            if (data.isEmpty()) {
                b_.callEventId?.let { eventId ->
                    postEvent(eventId, 1, ResultCode.Success.ordinal, 1)
                }
            } else {
                filter.submit(data, b_.callEventId)
            }
        }
        // Consolidated mode forwards the batch unchanged, without the cache check.
        if (ApiUrls.config.isConsolidatedMode) {
            sendEvent(msgEventID, b_.trans, true)
            return
        }
        // On the charge executor, a candidate whose isCachedNewer holds for the uid is reported,
        // finished and dropped; everything else is kept in its original order.
        executor.post {
            val kept = ArrayList<PlatformTransaction>()
            for (t in b_.trans) {
                if (set.contains(t.productId)) {
                    if (t.isCachedNewer(consolidatedToken)) {
                        SdkDiagnostics.reportException(SdkException("onChargeTransactions_filter", t.toString()))
                        t.finish(false)
                        continue
                    }
                    LOGGER.info { "onChargeTransactions,no filter-$t" }
                    kept.add(t)
                    continue
                }
                kept.add(t)
            }
            sendEvent(msgEventID, kept)
        }
    }

    /**
     * Stops tracking the order in the recovery notifier once the platform reports it finished.
     */
    private fun onChargeFinished(callID: Int, orderSN: String, ctx: EventHandlerContext) {
        LOGGER.info { "onChargeFinished,order_sn=$orderSN" }
        ctx.eventQueue.unregisterEvents(callID)

        recoveryNotifier.removeOrder(orderSN)
    }

    private fun onManageSubscriptions(callID: Int, productId: String?, ctx: EventHandlerContext) {
        // Forwards the optional product id to the coordinator as is.
        coordinator.manageSubscriptions(productId)
    }
}
