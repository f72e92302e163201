/*
 * Delivers charge results to the app's charge callback and reports orders to the server's
 * modNotify endpoint. dispatch either notifies at once, or registers an event handler and posts
 * notifyCharge to the manager's executor. notifyCharge answers through sendEvent, and handleResult
 * then notifies, drops the transaction, or parks it in a PendingQueue keyed by filter key and
 * product. Notified transactions stay in trans until removeOrder finishes them, promotes the next
 * parked result for the same key and hands the order to RetryNotifier. RetryNotifier writes each
 * order to the NotifyRecord store and resends unsent ones from a queued task.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_DataCharge
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.executor.QueuedTask
import com.pridavo.sdk.common.executor.TaskQueue
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlin.time.Duration.Companion.seconds
import kotlinx.atomicfu.atomic

internal class ChargeNotifier(private val manager: ChargeManager) {

    private val notifier = RetryNotifier(manager.executor, manager.coordinator.notifyRecord)
    /**
     * Transactions already passed to the callback, keyed by order number, until removeOrder
     * finishes them.
     */
    private val trans = mutableMapOf<String, PlatformTransaction>()
    /**
     * One PendingQueue per key made of filter key, "^" and product id, so that only its head
     * transaction goes on to the callback.
     */
    private val queues = mutableMapOf<String, PendingQueue>()

    /**
     * 通知开始。此处应检查是否有未提交的订单、提交是否成功等。
     */
    fun start() {
        logger.debug { startNotifyLabel() }
        // Calls RetryNotifier.stop, which in turn calls start on its queued retry task.
        notifier.stop()
    }

    fun sendNotify(tran: PlatformTransaction, result: ChargeFilter.Result) {
        // Result fields take precedence over the transaction; a missing ext becomes "" and a
        // missing tranTime becomes 0.
        val data = Stardust_DataCharge(result.orderSn, result.ext ?: "",
            result.productId ?: tran.productId, result.productType, result.flag, result.tranTime ?: 0L)
        logger.debug { describeDirectNotify(data) }
        // With notifications disabled the data is only logged; otherwise the callback runs on the
        // main thread.
        if (ApiUrls.config.notifyDisabled) return
        ExecutorDispatcher.postOnMain {
            invokeCallback(data)
        }
    }

    fun dispatch(tran: PlatformTransaction, result: ChargeFilter.Result, directNotify: Boolean = false) {
        if (directNotify) {
            sendNotify(tran, result)
            return
        }
        val filterKey = result.uid
        // The handler receives the body that notifyCharge later passes to sendEvent under this
        // request code, so it is registered before notifyCharge is posted.
        val requestCode = getBus().registerHandler(1) { code, rawResp: String?, ctx ->
            handleResult(tran, filterKey, result, code, rawResp, ctx)
        }
        manager.executor.post {
            notifyCharge(tran, filterKey, result, requestCode)
        }
    }

    private fun handleResult(
        tran: PlatformTransaction,
        filterKey: String,
        result: ChargeFilter.Result,
        requestCode: Int,
        rawBody: String?,
        ctx: EventHandlerContext,
    ) {
        // A null body, sent by notifyClient when the record store already has the order, ends
        // handling without a callback.
        if (rawBody == null) return
        if (!tran.isPending) {
            if (tran.isDone) {
                // 状态同步需要重新检查
                val dbw = tran.resultMessage
                GlobalLogger.debug { describeHandle(tran, rawBody, dbw) }
                // Versions compare as strings: with transaction version "5" and stored body "7",
                // "7" >= "5", so the transaction is finished and dropped; an empty transaction
                // version is never dropped here.
                if (!dbw.isEmpty() && rawBody >= dbw) {
                    tran.finish(false)
                    return
                }
            }
            // 缓存
            val queue = queues.getOrPut("${filterKey}^${tran.productId}") { PendingQueue() }
            // Only the queue head goes on; other transactions stay parked until removeOrder
            // promotes them.
            if (!queue.offer(tran, result)) return
        }
        // Kept so that removeOrder can find and finish it.
        trans[result.orderSn] = tran
        sendNotify(tran, result)
    }

    private fun notifyCharge(
        tran: PlatformTransaction,
        filterKey: String,
        result: ChargeFilter.Result,
        requestCode: Int,
    ) {
        if (tran.isPending) {
            // A pending transaction is checked against the record store so that an order already
            // recorded is not notified again.
            notifier.record.isRecorded(result.orderSn) { notified ->
                notifyClient(tran, result, requestCode, notified)
            }
        } else {
            val key = StorageKeys.getFilterKey(filterKey, tran.productId)
            val content = KeyValueStore.getInstance().decodeString(key)
            // The version stored under the filter key becomes the body that handleResult compares; a
            // missing value becomes "".
            sendEvent(requestCode, content ?: "")
        }
    }

    private fun notifyClient(
        tran: PlatformTransaction,
        result: ChargeFilter.Result,
        requestCode: Int,
        notified: Boolean,
    ) {
        if (notified) {
            // Already recorded: finish the transaction, report it, and send null so that
            // handleResult stops.
            tran.finish(false)
            SdkDiagnostics.reportException(SdkException("ChargeVerify_client_notified", "order=${result.orderSn}"))
            sendEvent(requestCode, null)
        } else {
            // An empty body lets handleResult notify the pending transaction.
            sendEvent(requestCode, "")
        }
    }

    fun removeOrder(orderSn: String) {
        if (ApiUrls.config.notifyDisabled) return
        trans.remove(orderSn)?.let { tran ->
            tran.finish(true)
            // For a non-pending transaction, the next parked result of its queue is re-dispatched
            // on the main thread; with nothing parked, the queue is dropped.
            if (!tran.isPending) {
                val queue = queues[tran.resultCode + "^" + tran.productId]
                val item = queue?.promote()
                if (item == null) {
                    queues.remove(tran.resultCode + "^" + tran.productId)
                } else {
                    ExecutorDispatcher.postOnMain {
                        handleDeferred(item)
                    }
                }
            }
        }
        // Order numbers starting with "SP_" are neither recorded nor sent to modNotify.
        if (!orderSn.startsWith("SP_")) {
            notifier.retryOrder(orderSn)
        }
    }

    private fun handleDeferred(pair: Pair<PlatformTransaction, ChargeFilter.Result>) {
        dispatch(pair.first, pair.second)
    }

    /**
     * 缓存多订单通知。
     * @param head 正在处理的单号
     * @param pending 最近一个待处理的单号
     * @param waiting 有旧订单待处理的单号
     * @param next 有新订单未处理的单号
     */
    private class PendingQueue {
        /**
         * The transaction currently let through to the callback for this key.
         */
        var head: PlatformTransaction? = null
            private set
        private var pending: Pair<PlatformTransaction, ChargeFilter.Result>? = null
        private var waiting = mutableMapOf<String, PlatformTransaction>()
        private var next = mutableMapOf<String, PlatformTransaction>()

        /**
         * Finishes every waiting transaction, then makes pending the new head and turns next into
         * waiting; it returns null, leaving head unchanged, when nothing is pending.
         */
        fun promote(): Pair<PlatformTransaction, ChargeFilter.Result>? {
            for (entry in waiting) {
                entry.value.finish(false)
            }
            val ret = pending
            if (ret == null) {
                return null
            }
            head = ret.first
            pending = null
            waiting = next
            next = mutableMapOf()
            return ret
        }

        /**
         * Returns true only when the queue is empty and tran becomes head, or tran is the head that
         * promote set. A tran whose version the head covers goes to waiting. Otherwise it is kept
         * in next and replaces pending when its version is higher or empty.
         */
        fun offer(tran: PlatformTransaction, result: ChargeFilter.Result): Boolean {
            val head = this.head
            if (head == null || head === tran) {
                this.head = tran
                return true
            }
            val dbw = tran.resultMessage
            // With head version "5", a transaction at "3" or "5" goes to waiting; one at "7" goes
            // to next.
            if (!dbw.isEmpty() && head.resultMessage >= dbw) {
                waiting[tran.orderSn] = tran
                return false
            }
            next[tran.orderSn] = tran
            val keeper = pending
            if (keeper == null) {
                pending = pending ?: Pair<PlatformTransaction, ChargeFilter.Result>(tran, result)
            } else if (dbw.isEmpty() || keeper.first.resultMessage < dbw) {
                pending = Pair<PlatformTransaction, ChargeFilter.Result>(tran, result)
            }
            return false
        }
    }

    private class RetryNotifier(
        scheduler: TaskQueue,
        val record: NotifyRecord,
    ) {
        /**
         * The queued task is built with 10 seconds, the given scheduler and retry as its work.
         */
        private val executor = QueuedTask(10.seconds, scheduler, ::retry)

        fun retryOrder(orderSn: String) {
            // insert or ignore leaves an existing row as it is; a single modNotify request is then
            // sent whatever the insert result.
            record.recordUnsent(orderSn) { _ ->
                sendModNotify(listOf(orderSn), false)
            }
        }

        private fun sendModNotify(orders: List<String>, syncDb: Boolean) {
            // Counts outstanding requests, so that only the callback that brings the count to zero
            // moves the task on.
            val pending = atomic(orders.size)
            val activeTask = executor
            orders.forEach { orderSn ->
                BusinessApi.request(HttpRequest("POST", ApiUrls.buildUrl("/sdk/api/modNotify")), mapOf(
                    "order_sn" to orderSn,
                ), 4) { error, _, params ->
                    val taskDone = pending.decrementAndGet() == 0
                    // With two requests, the first callback drops the count to 1 and does nothing;
                    // the second drops it to 0 and calls dispatchState(2) after a database batch
                    // or start(true) after a single order.
                    val finish = finish@{
                        if (taskDone) {
                            if (syncDb) {
                                activeTask.dispatchState(2)
                            } else {
                                activeTask.start(true)
                            }
                        }
                    }
                    if (error == null) {
                        // Only a successful request marks the order as notified; a failed one
                        // keeps status 0 and is picked up by the next retry.
                        record.markNotified(params["order_sn"] as String) {
                            finish()
                        }
                    } else {
                        finish()
                    }
                }
            }
        }

        private fun retry(): Int? {
            // A null result and an empty list lead to different states, 2 and 1; otherwise all
            // unsent orders are sent in one batch.
            record.fetchUnsentOrders { orders ->
                if (orders == null) {
                    executor.dispatchState(2)
                    return@fetchUnsentOrders
                }
                if (orders.isEmpty()) {
                    executor.dispatchState(1)
                    return@fetchUnsentOrders
                }
                sendModNotify(orders, true)
            }
            // Always null; the outcome is reported later through dispatchState or start.
            return null
        }

        fun stop() {
            executor.start()
        }
    }

    companion object {

        private val logger = ClassLogger(ChargeNotifier::class)

        private fun invokeCallback(data: Stardust_DataCharge) {
            // Does nothing when no callback is set; otherwise it passes code 1 and the localized
            // success text with the data.
            ApiUrls.chargeCallback.value
                ?.invoke(1, AppConfigLoader.getLocalizedText(TextKey.Success), data)
        }

        private fun startNotifyLabel() = "startNotifyServer"

        private fun describeDirectNotify(data: Stardust_DataCharge) =
            "directNotify - ${ApiUrls.config.appName} - $data"

        private fun describeHandle(tran: PlatformTransaction, rawResp: String, dbw: String) =
            "handle - tran:$tran, data:$rawResp, version:$dbw"
    }

}
