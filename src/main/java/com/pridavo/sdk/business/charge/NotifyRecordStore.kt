/*
 * Keeps a notify_record table of order numbers with a status: 0 once an order is recorded as
 * unsent and 1 once it is marked notified. Each query answers through a callback.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.common.storage.SqlStore

internal class NotifyRecordStore(private val db: SqlStore): NotifyRecord {

    override fun fetchUnsentOrders(fn: (List<String>?) -> Unit) {
        // A null query result is passed on as null, kept distinct from an empty list.
        db.query("select order_sn from notify_record where status = 0", arrayOf()) {
            if (it == null) {
                fn(null)
                return@query
            }
            if (it.isEmpty()) {
                fn(emptyList())
                return@query
            }
            val orders = mutableListOf<String>()
            it.forEach { row ->
                val orderSn = row["order_sn"]
                    ?.toString()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return@forEach
                orders.add(orderSn)
            }
            fn(orders)
        }
    }

    override fun markNotified(orderSn: String, fn: (Boolean) -> Unit) {
        // replace overwrites any status, so an unsent order becomes 1 and a missing order is
        // inserted at 1.
        db.execute(
            "replace into notify_record(order_sn, status) values(?, 1)",
            arrayOf(orderSn),
            fn,
        )
    }

    override fun recordUnsent(orderSn: String, fn: (Boolean) -> Unit) {
        // insert or ignore keeps an existing row, so an order already at 1 is not reset to 0.
        db.execute(
            "insert or ignore into notify_record(order_sn, status) values(?, 0)",
            arrayOf(orderSn),
            fn,
        )
    }

    override fun isRecorded(orderSn: String, fn: (Boolean) -> Unit) {
        // True for any status, so an unsent order also counts as recorded.
        db.queryOne(
            "select order_sn from notify_record where order_sn = ?",
            arrayOf(orderSn),
        ) { row ->
            fn(row != null && row.isNotEmpty())
        }
    }

    companion object {

        @JvmStatic
        fun addSchema(sqls: MutableList<String>) {
            // order_sn is the primary key that both the replace and the insert-or-ignore
            // statements rely on.
            sqls.add("create table if not exists notify_record(order_sn text primary key,status integer)")
        }
    }

}
