/*
 * Polls the server for unfinished charge orders and turns each reply into transactions.
 * queryUnfinish registers a bus handler and posts to the unfinish endpoint. The HTTP callback
 * checks the reply and sends either the list or null to that handler, and the handler builds
 * SingleOrderTransaction objects for the caller. The companion runs the polling loop: start calls
 * doStart once, and each unfinish result schedules another doStart after 30 seconds.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.wrapAsSdkException
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

internal class ChargeUnfinishManager {
  /**
   * fn receives null when the request or the reply check fails, and a list otherwise; a reply
   * holding only the time entry gives fn an empty list.
   */
  internal fun queryUnfinish(orderSn: String?, fn: (List<PlatformTransaction>?) -> Unit) {
    // pairs of (orderSn, productId) follow the leading time entry
    val handler: (Int, List<String>?, EventHandlerContext) -> Unit = { _, list, _ ->
      if (list == null) {
        fn(null)
      } else {
        if (list.isNotEmpty()) {
          val transactions = ArrayList<PlatformTransaction>()
          // Starts at 1 to skip the time entry. For example, [t, o1, p1, o2, p2] gives i = 1 and
          // 3, which yields (o1, p1) and (o2, p2). The odd-size check in the reply callback keeps
          // i + 1 in range.
          for (i in 1 until list.size step 2) {
            val sn = list[i]
            val productId = list[i + 1]
            GlobalLogger.debug { "HandlerUnfinish orderSn=$sn, product=$productId" }
            transactions.add(SingleOrderTransaction(sn, productId))
          }
          fn(transactions)
        }
        // Posted for every non-null result, after fn has run.
        postEvent(EventCode.ChargeBonus.ordinal, 1, TextKey.Success.ordinal)
      }
    }
    // The returned id lets the HTTP callback below route its result to handler through sendEvent.
    val handlerId = getBus().registerHandler(1, handler)
    val postUrl = ApiUrls.buildUrl("/sdk/api/unfinish")
    // A null or empty orderSn sends no parameters at all.
    val params = if (orderSn.isNullOrEmpty()) emptyMap() else mapOf("order_sn" to orderSn)
    BusinessApi.request(
      HttpRequest("POST", postUrl), params, 6,
    ) { error, result, sentParams ->
      if (error != null) {
        sendEvent(handlerId, null)
      } else {
        try {
          // A missing body, content or data throws here and lands in the catch, which reports the
          // error and delivers null.
          val json = result!!.jsonBody!!
          val contentJson = json.getObject("content") ?: throw Exception("content empty")
          val dataStr = contentJson.getStringOrNull("data") ?: throw Exception("content[data] empty")
          val list = BusinessApi.splitData(dataStr)
          GlobalLogger.debug { "HandlerUnfinish - $list" }
          // ["time", "order1", "product1"]
          if (list.size % 2 != 1) throw Exception("content[data] not odd")
          // The first entry must equal the time sent with the request, or the whole
          // list is discarded.
          if (list[0] != sentParams["time"]) throw Exception("content[data] time invalid")
          // Only a list that passed both the size check and the time check reaches the handler.
          sendEvent(handlerId, list)
        } catch (t: Throwable) {
          SdkDiagnostics.reportException(t.wrapAsSdkException("HandlerUnfinish resp err"))
          sendEvent(handlerId, null)
        }
      }
    }
  }

  companion object {
    /**
     * Does not touch the started flag, so scheduled repeats keep polling after start has set it.
     */
    fun doStart() {
      // 关注未完成订单
      postEvent(
        EventCode.ChargeUnfinish.ordinal, null, ::onUnfinishResult,
      )
    }

    /**
     * In local mode this reports success at once without querying; otherwise it watches this order
     * and routes the outcome to onChargeResult.
     */
    fun queryOrder(orderSn: String) {
      if (ApiUrls.config.localMode) {
        // 本地模式直接返回，走单机模式
        postEvent(EventCode.Charge.ordinal, 1, TextKey.Success.ordinal)
      } else {
        // 关注充值中订单
        postEvent(
          EventCode.ChargeUnfinish.ordinal,
          orderSn, ::onChargeResult,
        )
      }
    }

    fun start() {
      // compareAndSet lets only the first call begin the polling loop; later calls return at once.
      if (!started.compareAndSet(false, true)) return
      doStart()
    }

    private fun onUnfinishResult(
      requestCode: Int,
      msg: String,
      transactions: List<PlatformTransaction>?,
    ) {
      if (transactions != null) sendEvent(
        EventCode.ChargeTransactions.ordinal,
        ChargeManager.ChargeTransactionsData(null, transactions, true),
      )
      // Reschedules on every result, with or without transactions, so polling repeats every 30
      // seconds.
      ExecutorDispatcher.schedule(30.seconds) { doStart() }
    }

    private fun onChargeResult(requestCode: Int, msg: String, platformTransactions: List<PlatformTransaction>?) {
      // Code 0 reports the charge as pending and schedules start after 30 seconds; start does
      // nothing if polling has already begun. Any other code forwards the transactions tagged with
      // the Charge event, and they must then be non-null.
      if (requestCode == 0) {
        ExecutorDispatcher.schedule(30.seconds) {
          start()
        }
        postEvent(
          EventCode.Charge.ordinal,
          0,
          TextKey.ChargeTransactionPending.ordinal,
        )
        return
      }
      sendEvent(
        EventCode.ChargeTransactions.ordinal,
        ChargeManager.ChargeTransactionsData(EventCode.Charge.ordinal, platformTransactions!!, true),
      )
    }

    /**
     * Shared by all start calls and never reset in this code, so the loop is launched at most
     * once.
     */
    private val started = atomic(false)
  }
}
