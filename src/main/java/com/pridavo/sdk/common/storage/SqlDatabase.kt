/*
 * Queries return lists of string-keyed maps and insert returns a Long. Transactions are begun,
 * committed or rolled back by explicit calls.
 */
package com.pridavo.sdk.common.storage

/**
 * Synchronous database calls, for use inside SqlStore.transaction.
 */
interface SqlDatabase {
    fun query(sql: String, vararg params: Any): List<Map<String, Any?>>
    fun queryOne(sql: String, vararg params: Any): Map<String, Any?>
    fun insert(sql: String, vararg params: Any): Long
    fun exec(sql: String, vararg params: Any)
    fun beginTransaction()
    fun commit()
    fun rollback()
}
