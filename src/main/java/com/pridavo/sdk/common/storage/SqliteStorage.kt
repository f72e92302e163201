/*
 * Runs SQL against an on-device SQLite file for one named store and reports each result through a
 * callback. Every operation goes through withDatabase, which moves work off the main thread and
 * turns any throw into a log entry, a report and a fallback answer. The helper and its database
 * are created lazily on first use, inside that guarded path.
 */
package com.pridavo.sdk.common.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Looper
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.ClassLogger

class SqliteStorage(name:String, initSqls: List<String>):SqlStore(name, initSqls) {
    companion object{
        private val LOG = ClassLogger(SqlStore::class)
    }
    /**
     * The file is gg_os_<name>.db at schema version 1, and onCreate runs initSqls in order only
     * when the file is first created.
     */
    inner class DatabaseHelper:SQLiteOpenHelper(AdContext.activity, "gg_os_${name}.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase?) {
            for(s in initSqls){
                db!!.execSQL(s)
            }
        }
        override fun onOpen(db: SQLiteDatabase?) {
            super.onOpen(db)
            // The helper keeps no database yet while it opens, so the open one is set directly.
            db!!.enableWriteAheadLogging()
        }

        /**
         * Version changes are only reported, and the schema is left as it is.
         */
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            SdkDiagnostics.reportException(SdkException("db_onDowngrade", "name=${name},oldVersion=$oldVersion,newVersion=$newVersion"))
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            SdkDiagnostics.reportException(SdkException("db_onUpgrade", "name=${name},oldVersion=$oldVersion,newVersion=$newVersion"))
        }
    }
    private val dbHelperLazy = lazy { DatabaseHelper() }

    private fun getDbHelper(): DatabaseHelper {
        return dbHelperLazy.value
    }

    private fun doExecute(sql: String, params: Array<Any>, fn: (Boolean) -> Unit, sqliteWrapper: SqliteWrapper) {
        sqliteWrapper.exec(sql, *params)
        // This gets true only if exec did not throw. A throw reaches the withDatabase fallback, which
        // calls fn with false unless fn was already called.
        fn.invoke(true)
    }


    /**
     * The answered flag stops a second callback: if fn throws after receiving true, the fallback
     * sees answered set and does not call fn with false.
     */
    override fun execute(sql: String, params: Array<Any>, fn: (Boolean) -> Unit) {
        var answered = false
        withDatabase({p:SqliteWrapper->doExecute(sql, params, { answered = true; fn(it) }, p) }, { if (!answered) fn.invoke(false) })
    }

    override fun transaction(fn: (SqlDatabase?) -> Unit) {

        withDatabase({fn.invoke(it) }, {fn.invoke(null) })
    }

    // Database work is moved off the main thread; on failure the fallback is invoked.
    private fun withDatabase(work: (SqliteWrapper) -> Unit, fallback: (() -> Unit)? = null) {
        // When called from the main thread, the work and its callback run later on the pool. From
        // any other thread, they run before this method returns.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ExecutorDispatcher.executeOnPool {
                try {
                    val wrapper = SqliteWrapper(getDbHelper(), name)
                    work.invoke(wrapper)
                } catch (e: Throwable) {
                    LOG.error(e) { "throwable,name=${name}" }
                    SdkDiagnostics.reportException(e, false)
                    fallback?.invoke()
                }
            }

        }else {
            try {
                val wrapper = SqliteWrapper(getDbHelper(), name)
                work.invoke(wrapper)

            } catch (e: Throwable) {
                LOG.error(e) { "throwable,name=${name}" }
                SdkDiagnostics.reportException(e, false)
                fallback?.invoke()
            }        }
    }

    override fun queryOne(
        sql: String,
        params: Array<Any>,
        fn: (Map<String, Any?>?) -> Unit
    ) {

        var answered = false
        // The answered flag is set after queryOne returns and before fn runs. A failed query
        // therefore answers null, while a query with no row answers an empty map.
        withDatabase({fn.invoke(it.queryOne(sql, *params).also { answered = true }) }, { if (!answered) fn.invoke(null) })
    }

    override fun insert(sql: String, params: Array<Any>, fn: (Long?) -> Unit) {
        var answered = false
        // A failure answers null, while a successful call gets the value from executeInsert.
        withDatabase({fn.invoke(it.insert(sql, *params).also { answered = true }) }, { if (!answered) fn.invoke(null)})
    }

    override fun query(
        sql: String,
        params: Array<Any>,
        fn: (List<Map<String, Any?>>?) -> Unit
    ) {
        var answered = false
        withDatabase({fn.invoke( it.query(sql, *params).also { answered = true })   }, { if (!answered) fn.invoke( null ) })
    }
}
