package com.pridavo.sdk.business.charge

/**
 * The local record of modNotify deliveries (see NotifyRecordStore): unsent orders, mark sent,
 * record unsent, and whether an order is recorded.
 */
internal interface NotifyRecord {
    fun fetchUnsentOrders(fn: (List<String>?) -> Unit)
    fun markNotified(orderSn: String, fn: (Boolean) -> Unit)
    fun recordUnsent(orderSn: String, fn: (Boolean) -> Unit)
    fun isRecorded(orderSn: String, fn: (Boolean) -> Unit)
}
