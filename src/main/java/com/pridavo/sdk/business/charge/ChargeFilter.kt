/*
 * Verifies platform purchase transactions with a server endpoint and reports one combined outcome
 * per submission. submit queues each transaction under its order number, so only one transaction
 * per order is in flight at a time. dispatch registers a bus event that expects one reply per
 * transaction and sends a request for each. The bus callback folds every reply into a bit mask and
 * posts the summary once the last reply arrives. Replies either free or drain the order's queue,
 * and a timed task polls the queues every 30 seconds to re-send whatever is left.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.init.ImagePopupConfig
import com.pridavo.sdk.business.init.PopupRecords.ImageType
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.MainThreadExecutor
import com.pridavo.sdk.common.executor.QueuedTask
import com.pridavo.sdk.common.http.ApiDomain
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.getBooleanOrNull
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.wrapAsSdkException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** 计费验证：把交易逐条发往 `/sdk/api/response/100` 校验，按结果汇总回调事件，
 *  同一订单的交易排队处理，未完成的交易由 `retryExecutor` 每 30 秒重试。
 */
internal class ChargeFilter(private val manager: ChargeManager) {

  /**
   * Keyed by orderSn, and insertion order fixes the order in which retry polls the queues. An
   * entry is removed only when a verified reply empties its queue.
   */
  private val pendingTrans = LinkedHashMap<String, TransactionQueue>()
  /**
   * Calls retry every 30 seconds on the main-thread executor. dispatch starts it after a fresh
   * batch and reports state 2 to it after a retry batch.
   */
  private val retryExecutor = QueuedTask(30.0.toDuration(DurationUnit.SECONDS), MainThreadExecutor.instance, ::retry)

  fun submit(trans: List<PlatformTransaction>, callEvent: Int?) {
    val accepted = ArrayList<PlatformTransaction>()
    for (tran in trans) {
      // enqueue returns false while the order already has a transaction in flight, so this
      // transaction waits in the queue for retry instead of being sent now.
      if (pendingTrans.getOrPut(tran.orderSn) { TransactionQueue() }.enqueue(tran)) {
        accepted.add(tran)
      }
    }
    // Every transaction was held back behind one already in flight, so the caller is told at once
    // that the result is delayed.
    if (accepted.isEmpty()) {
      callEvent?.let { postEvent(it, 0, TextKey.ChargeNotifyDelay.ordinal) }
      return
    }
    dispatch(accepted, callEvent, false)
  }

  private fun dispatch(trans: List<PlatformTransaction>, callEvent: Int?, retry: Boolean) {
    logger.debug { "doHandle,response,trans=${trans.size}" }
    // 结果位：1 = 无响应，2 = 交易无效，4 = 交易有效
    var mask = 0
    // Expects trans.size replies. The handler treats tag -1 as the last reply and posts the
    // summary only then.
    val eventId = getBus().registerHandler(trans.size) { tag, data: Any?, _ ->
      val payload = data as Pair<PlatformTransaction, Result?>
      val tran = payload.first
      logger.debug { "doHandle,response,tran=${tran.orderSn}" }
      val result = payload.second
      val queue = pendingTrans[tran.orderSn]
      // No reply: the order's queue is kept but freed, so retry can poll the same head transaction
      // again.
      if (result == null) {
        mask = mask or 1
        queue?.busy = false
      } else {
        // complete drops the head, and when the queue is then empty the whole order is forgotten.
        if (queue?.complete(tran) == true) {
          pendingTrans.remove(tran.orderSn)
        }
        val active = handleResult(tran, result)
        mask = mask or (if (active) 4 else 2)
      }
      if (tag == -1) {
        logger.debug { "doHandle,done,callEvent=$callEvent" }
        callEvent?.let {
          // Any valid transaction wins, then any missing reply, then invalid. Example: mask 1 or 2
          // gives 3, which has no bit 4 but has bit 1, so a delay is reported.
          if ((mask and 4) > 0) {
            postEvent(it, 1, TextKey.Success.ordinal)
            if (RemoteConfig.getConfig("pay_popup") == "1") registerCallback()
          } else if ((mask and 1) > 0) {
            postEvent(it, 0, TextKey.ChargeNotifyDelay.ordinal)
          } else {
            postEvent(it, 0, TextKey.ChargeTransactionInvalid.ordinal)
          }
        }
        if (retry) retryExecutor.dispatchState(2) else retryExecutor.start(true)
      }
    }

    val uid = ApiUrls.userInfo.getUid()
    // Without a uid nothing is sent. Each transaction is fed to the event as a missing reply, so
    // the batch still completes and stays queued for retry.
    if (uid.isNullOrEmpty()) {
      SdkDiagnostics.reportException(SdkException("ChargeVerify_empty_uid"))
      for (tran in trans) {
        sendEvent(eventId, Pair(tran, null))
      }
      return
    }
    for (tran in trans) {
      sendRequest("/sdk/api/response/100", tran, manager.productInfos, uid, eventId)
    }
  }

  /**
   * Returns whether the transaction counts as valid. With a notify URL, status 1 goes to the
   * recovery notifier with the flag true. Without one, status 1 is only finished, status 2 goes to
   * the notifier unfinished, and any other status is invalid.
   */
  private fun handleResult(tran: PlatformTransaction, result: Result): Boolean {
    logger.debug { "doHandleResult,tran=$tran,result=$result" }
    tran.applyResult(result)
    manager.productInfos.updateStatus(tran.productId, result.productType)
    if (result.hasNotifyUrl) {
      tran.finish(false)
      if (result.status == 1) {
        manager.recoveryNotifier.dispatch(tran, result, true)
      } else {
        SdkDiagnostics.reportException(SdkException("ChargeVerify_invalid_tran", "tran=${tran.orderSn},product=${tran.productId}"))
      }
      return result.status == 1
    }
    return when (result.status) {
      1 -> {
        tran.finish(false)
        SdkDiagnostics.reportException(SdkException("ChargeVerify_notified", "tran=${tran.orderSn},product=${tran.productId},order=${result.orderSn}"))
        true
      }
      2 -> {
        manager.recoveryNotifier.dispatch(tran, result)
        true
      }
      else -> {
        tran.finish(false)
        SdkDiagnostics.reportException(SdkException("ChargeVerify_invalid_tran", "tran=${tran.orderSn},product=${tran.productId}"))
        false
      }
    }
  }

  /**
   * Takes at most the head of each idle queue and marks that queue busy. Returns 1 when nothing
   * was taken and null after dispatching a batch.
   */
  private fun retry(): Int? {
    val trans = ArrayList<PlatformTransaction>()
    for (entry in pendingTrans) {
      entry.value.poll()?.let { trans.add(it) }
    }
    if (trans.isEmpty()) return 1
    logger.debug { "retry,trans=${trans.size}" }
    dispatch(trans, null, true)
    return null
  }

  private fun registerCallback() {
    ImagePopupConfig.register(ImageType.CHARGE) { event ->
      if (event.type == 1) {
        Stardust_SDK.pushEvent("popup", mapOf("type" to "pay"))
        manager.coordinator.showPayPopup(event.data, event.extra)
      }
    }
  }

  /**
   * Per-order list where index 0 is the transaction being verified or next to be verified, and
   * busy marks it as in flight.
   */
  private class TransactionQueue {
    private val transactions = ArrayList<PlatformTransaction>()
    var busy = false

    fun poll(): PlatformTransaction? = if (busy) null else transactions.getOrNull(0).also { busy = true }

    fun enqueue(tran: PlatformTransaction): Boolean {
      // A pending transaction replaces the current head instead of queueing behind it.
      if (tran.isPending && transactions.isNotEmpty()) transactions[0] = tran else transactions.add(tran)
      if (busy) return false
      busy = true
      return true
    }

    /**
     * Returns true once the queue is empty, which tells the caller to drop the order.
     */
    fun complete(tran: PlatformTransaction): Boolean {
      if (transactions.isNotEmpty()) transactions.removeAt(0)
      busy = false
      return transactions.isEmpty()
    }
  }

  class Result(
    val uid: String,
    val hasNotifyUrl: Boolean,
    val status: Int,
    val ext: String?,
    val orderSn: String,
    val productType: Int,
    val tranTime: Long?,
    val flag: Boolean,
    val version: String,
    val productId: String?,
  ) {
    override fun toString(): String = "$status,$orderSn,$productType,$flag,$version"
  }

  companion object {
    private val logger = ClassLogger(ChargeFilter::class)

    /**
     * Whatever the outcome, the callback ends with exactly one sendEvent for the transaction,
     * carrying null on a transport or parse failure.
     */
    fun sendRequest(path: String, tran: PlatformTransaction, products: ProductInfoStore, uid: String, eventId: Int) {
      val req = HttpRequest("POST", "")
      val base = ApiDomain(tran.channel, ApiUrls.apiDomain, ApiUrls.config.fallbackDomain)
      logger.debug { "request,tran=${tran.orderSn}" }
      BusinessApi.request(path, base, req, tran.buildExtras(products), 1) { error, res, map ->
        if (error != null) {
          sendEvent(eventId, Pair(tran, null))
          return@request
        }
        try {
          val content = res!!.jsonBody!!.getObject("content") ?: throw Exception("content empty")
          val dataStr = content.getStringOrNull("data") ?: throw Exception("content[data] empty")
          val data = BusinessApi.splitData(dataStr)
          // Fields in order: productType, status, a time echo, then optional tranTime, flag ("1"
          // means true) and version.
          if (data.size < 3) throw Exception("content[data] invalid,$dataStr")
          val productType = data[0].toIntOrNull() ?: throw Exception("content[data]productType invalid,$dataStr")
          val status = data[1].toIntOrNull() ?: throw Exception("content[data]status invalid,$dataStr")
          // The reply is rejected unless its third field equals the "time" value passed to the
          // callback.
          if (data[2] != map["time"]) throw Exception("content[data]time invalid,$dataStr")
          // A missing or empty order_sn falls back to "SP_" plus the local order number; order A1
          // gives SP_A1.
          val resolvedOrderSn = (content.getStringOrNull("order_sn") ?: "").ifEmpty { "SP_${tran.orderSn}" }
          sendEvent(eventId, Pair(tran, Result(
            uid,
            content.getBooleanOrNull("has_notify_url") ?: false,
            status,
            content.getStringOrNull("ext"),
            resolvedOrderSn,
            productType,
            if (data.size > 3) data[3].toLongOrNull() else null,
            if (data.size > 4) data[4] == "1" else false,
            if (data.size > 5) data[5] else "",
            content.getStringOrNull("product_id"),
          )))
        } catch (e: Throwable) {
          SdkDiagnostics.reportException(e.wrapAsSdkException("${path}_error"))
          sendEvent(eventId, Pair(tran, null))
        }
      }
    }
  }
}
