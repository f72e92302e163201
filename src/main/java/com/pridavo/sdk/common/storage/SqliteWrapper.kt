/*
 * Carries out SQL on a SQLiteOpenHelper's database for one named store. Reads come back as lists
 * of column-to-value maps, and writes and transaction steps run on the writable database. Most
 * operations rethrow failures wrapped with the store name, a stage label and the SQL, so callers
 * such as SqliteStorage can log where a failure happened.
 */
package com.pridavo.sdk.common.storage

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper

internal class SqliteWrapper(private val  helper: SQLiteOpenHelper, val name: String): SqlDatabase {
    /**
     * For example, stage exec_fail on a store named ev gives
     * "[DBHelperInternalAndroid]db=ev,exec_fail,sql=...", and with no detail the text ends in
     * ",null".
     */
    private fun wrapError(e: Throwable, stage: String, detail: String?=null): Exception{
        return Exception("[DBHelperInternalAndroid]db=${name},${stage},${detail}", e)
    }
    override fun query(sql: String, vararg params: Any): List<Map<String, Any?>> {
        val list = mutableListOf<MutableMap<String, Any?>>()
        var cursor: Cursor? = null
        try {
            // Parameters are bound as text here, so a Long 5 is sent as "5".
            cursor = helper.readableDatabase.rawQuery(sql, params.toStringArray())
            while (cursor.moveToNext()) {
                list.add(cursor.readRow())
            }
        } catch (e: Throwable) {
            throw wrapError(e,"query_fail","sql=$sql")
        } finally {
            cursor?.close()
        }
        return list
    }

    /**
     * Values keep the column's stored type: integers become Long, reals become Double and blobs
     * become ByteArray. When two columns share a name, the later one wins.
     */
    private fun Cursor.readRow(): MutableMap<String, Any?> {
        val row = mutableMapOf<String, Any?>()
        val names = columnNames
        for (i in names.indices) {
            val name = names[i]
            val type = getType(i)
            val value: Any? =
                when (type) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                    Cursor.FIELD_TYPE_STRING -> getString(i)
                    else -> getString(i)
                }
            row[name] = value
        }
        return row
    }

    /**
     * The transaction must be closed by commit or rollback on the same thread, because Android
     * transactions belong to the thread that began them.
     */
    override fun beginTransaction() {
        try {
            helper.writableDatabase.beginTransaction()
        }catch (e: Throwable) {
            throw wrapError(e, "begin_fail")
        }
    }

    /**
     * Ending without marking the transaction successful discards its changes.
     */
    override fun rollback() {
        try {
            helper.writableDatabase.endTransaction()
        }catch (e: Throwable) {
            throw wrapError(e, "rollback_fail")
        }
    }

    /**
     * Unlike query, this binds parameters with their own types, so Long, Double and ByteArray
     * values keep their SQL types.
     */
    override fun insert(sql: String, vararg params: Any): Long {
        val db = helper.writableDatabase
        // last_insert_rowid is per connection. executeInsert reads it on the insert's own
        // connection in the same step, so no other thread's insert or exec comes between.
        db.compileStatement(sql).use { statement ->
            params.forEachIndexed { i, p -> DatabaseUtils.bindObjectToProgram(statement, i + 1, p) }
            // For example, inserting the third row of an empty rowid table returns 3. An insert
            // that adds no row yields -1.
            return statement.executeInsert()
        }
    }

    override fun queryOne(sql: String, vararg params: Any): Map<String, Any?> {
        var row = emptyMap<String,Any?>()
        var cursor: Cursor? = null
        try {
            cursor = helper.readableDatabase.rawQuery(sql, params.toStringArray())
            // Only the first row is read, and no row gives an empty map rather than an error.
            if (cursor.moveToNext()) {
                row = cursor.readRow()
            }
        } catch (e: Throwable) {
            throw wrapError(e ,"find_fail", "sql=$sql")
        } finally {
            cursor?.close()
        }
        return row
    }

    private fun Array<out Any>.toStringArray(): Array<String> {
        val params = Array(size, { i -> "" })
        for (i in 0 until size) {
            params[i] = this[i]?.toString() ?: ""
        }
        return params
    }

    /**
     * Marks the open transaction successful and ends it, which keeps its changes. Without a prior
     * beginTransaction on this thread, the calls throw and the error is wrapped as commit_fail.
     */
    override fun commit() {
        val db = helper.writableDatabase
        try {

            synchronized(db) {
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }catch (e: Throwable) {
            throw wrapError(e, "commit_fail")
        }
    }

    override fun exec(sql: String, vararg params: Any) {
        try {
            helper.writableDatabase.execSQL(sql, params)
        }catch (e: Throwable) {
            throw wrapError(e, "exec_fail", "sql=$sql")
        }
    }

}
