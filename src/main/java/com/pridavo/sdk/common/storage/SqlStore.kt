/*
 * Defines a named SQL store, set up by its init statements, whose operations hand their results to
 * a callback rather than returning them.
 */
package com.pridavo.sdk.common.storage

abstract class SqlStore(val name: String,val initSqls: kotlin.collections.List<String>) {
    abstract fun execute(sql: String, params: Array<Any>, fn: (Boolean) -> Unit)

    abstract fun transaction(fn: (SqlDatabase?) -> Unit)

    abstract fun queryOne(sql: String, params: Array<Any>, fn: (Map<String, Any?>?) -> Unit)

    abstract fun insert(sql: String, params: Array<Any>, fn: (Long?) -> Unit)

    abstract fun query(sql: String, params: Array<Any>, fn: (kotlin.collections.List<Map<String, Any?>>?) -> Unit)
}
