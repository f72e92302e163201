/*
 * Base for charge transactions, keeping a numeric state and a result pair in atomic fields.
 * applyResult or applyStateCode set these fields. finish may then store the result message under a
 * filter key built from the result code and product id, and always calls the subclass's
 * onFinished. isCachedNewer compares a stored filter value with the transaction's version.
 * Subclasses supply the identity fields and extras.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.atomic

internal abstract class PlatformTransaction(val filterPreVerify: Boolean) {
  internal val state = atomic(0) // 1: pending, 2: done, 3: failed

  internal val resultPair = atomic<Pair<String, String>?>(null)

  /**
   * Returns true only when st is 2 (done).
   */
  open fun applyStateCode(st: Int): Boolean {
    state.value = st
    return isDone
  }

  open fun applyResult(result: ChargeFilter.Result) {
    state.value = result.status
    // A non-empty version gets ^2 appended unless flag is set. For example, version 7 with flag
    // false stores 7^2, and an empty version stays empty.
    resultPair.value = result.uid to if (result.version.isEmpty() || result.flag) result.version else result.version + "^2"
  }

  fun finish(isDone: Boolean) {
    if (isDone) {
      // Stores only for a done transaction that has a result pair and a non-empty message.
      resultPair.value?.let { (code, message) ->
        if (!this.isPending && message.isNotEmpty()) {
          val decodeKey = StorageKeys.getFilterKey(code, productId)
          val storage = KeyValueStore.getStorage()
          storage.encodeString(decodeKey, message)
        }
      }
    }
    onFinished()
  }

  abstract fun onFinished()
  abstract val channel: String
  abstract val productId: String
  abstract val orderSn: String
  abstract val orderId: String
  abstract val version: String?
  abstract fun buildExtras(products: ProductInfoStore): Map<String, Any?>

  val isPending: Boolean get() = state.value == 1
  val isDone: Boolean get() = state.value == 2
  val isFailed: Boolean get() = state.value == 3

  val resultCode: String get() = resultPair.value?.first ?: ""
  val resultMessage: String get() = resultPair.value?.second ?: ""

  override fun toString(): String {
    return "$productId,$orderSn,$filterPreVerify"
  }

  /**
   * Pending transactions and those without a version never count as cached newer.
   */
  open fun isCachedNewer(uid: String): Boolean {
    GlobalLogger.info { "PlatformTransaction,filterPreVerify=$productId" }
    if (isPending) return false
    val version = version
    if (version.isNullOrEmpty()) return false
    // Uses the same suffix that applyResult appends, keyed here on filterPreVerify.
    val vkey = if (filterPreVerify) "$version^2" else version
    val s = StorageKeys.getFilterKey(uid, productId)
    val d = KeyValueStore.getInstance().decodeString(s)
    // This is a plain string comparison, so ordering is lexicographic; an equal value returns
    // false.
    if (d != null && d > vkey) {
      GlobalLogger.info { "PlatformTransaction,filterPreVerify=$productId,version=$vkey" }
      return true
    }
    return false
  }
}
