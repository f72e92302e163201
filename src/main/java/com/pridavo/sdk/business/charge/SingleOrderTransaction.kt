/*
 * Transaction for a known order number and product that starts as pending and has no version or
 * extras. It reports the API domain as its channel and its order number as its order id.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ApiUrls

// 需要查询订单的交易
internal open class SingleOrderTransaction(_orderSn: String, _productId: String) : PlatformTransaction(filterPreVerify = false) {
  override val orderSn: String = _orderSn
  override val productId: String = _productId

  init {
    state.value = 1 // pending
  }

  override val channel: String get() = ApiUrls.apiDomain.value
  override val orderId: String get() = orderSn
  /**
   * Unless overridden, a null version makes isCachedNewer return false for this type.
   */
  override val version: String? get() = null

  override fun buildExtras(products: ProductInfoStore): Map<String, Any?> = emptyMap()

  /**
   * Packs uid, orderSn, the current state and the local-mode flag from config into a filter
   * result.
   */
  open fun buildResult(uid: String): ChargeFilter.Result =
    ChargeFilter.Result(uid, ApiUrls.config.localMode, 2, null, orderSn, this.state.value, null, true, "", null)

  override fun onFinished() {
  }

}
