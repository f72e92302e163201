package com.pridavo.sdk.business.charge

/**
 * The local record of modNotify deliveries (see NotifyRecordStore): unsent orders, mark sent,
 * record unsent, and whether an order is recorded.
 */
internal interface BillingApi {
    fun fetchProductIds(fn: (List<String>?) -> Unit)
    fun markNotified(orderSn: String, fn: (Boolean) -> Unit)
    fun consumeProduct(orderSn: String, fn: (Boolean) -> Unit)
    fun purchaseProduct(orderSn: String, fn: (Boolean) -> Unit)
}
