/*
 * Persists small typed values under namespaced keys in one shared multi-process MMKV instance,
 * with an optional SharedPreferences copy for each namespace. Callers run init once, which sets up
 * MMKV, registers the recovery handler and creates the default store; after that they use
 * getInstance. Every read and write first calls migrateIfNeeded, which imports the
 * SharedPreferences copy back into MMKV once the handler has flagged a discarded MMKV file. Writes
 * reach MMKV at once, while writes to and removals from the copy are posted to an executor.
 */
package com.pridavo.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences
import com.getkeepsafe.relinker.ReLinker
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.util.isDebuggable
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

/**
 * Keys are stored as namespace, '#', key, so for name "dft" and key "x" the stored key is
 * "fl_dft#x". This lets stores with different names share the single MMKV instance.
 */
class KeyValueStore(name:String) {
    private val namespace: String = "fl_" + name
    /**
     * The copy is opened lazily because it needs AdContext.activity, which is only read the first
     * time the copy is used.
     */
    private val prefsLazy = lazy { openPrefs() }

    private fun openPrefs() = AdContext.activity!!.getSharedPreferences(namespace, Context.MODE_PRIVATE)

    private val prefs: SharedPreferences
        get() = prefsLazy.value

    /**
     * Writes to and removals from the SharedPreferences copy are posted here instead of running in
     * the caller.
     */
    private val executor = ExecutorDispatcher.executorFor()

    // After MMKV discarded a damaged file, restore the values from the SharedPreferences copy once.
    private fun migrateIfNeeded() {
        // A cheap unlocked check comes first, and the flag is read again under the class lock, so
        // only one thread runs the import after a discard.
        importPending.takeIf { it }?.apply {
            synchronized(KeyValueStore::class) {
                takeIf { importPending }?.runCatching {
                    // The flag is cleared only after the import returns. If the import throws, the
                    // failure is reported and the flag stays set, so the next call tries again.
                    mmkv.importFromSharedPreferences(prefs).apply {
                            importPending = false
                    }
                }?.onFailure { SdkDiagnostics.reportException(it) }
            }
        }
    }

    /**
     * The value also goes into the SharedPreferences copy only when async is true. With the
     * default of false, only MMKV holds it, and a discard cannot restore it.
     */
    fun encodeInt(k: String, v: Int, async:Boolean=false) {
        migrateIfNeeded()
        val k2 = "$namespace#$k"
        mmkv.encode(k2, v)
        if (async){
            executor.post { prefs.edit().putInt(k2, v).commit()  }
        }
    }

    fun encodeLong(k: String, v: Long, async:Boolean=false) {
        migrateIfNeeded()
        val k2 = "$namespace#$k"
        mmkv.encode(k2, v)
        if (async){
            executor.post { prefs.edit().putLong(k2, v).commit() }
        }
    }

    fun encodeString(k: String, v: String, async:Boolean=false) {
        migrateIfNeeded()
        val k2 = "$namespace#$k"
        mmkv.encode(k2, v)
        if (async){
            executor.post { prefs.edit().putString(k2, v).commit() }
        }
    }

    fun encodeBool(k: String, v: Boolean, async:Boolean=false) {
        migrateIfNeeded()
        val k2 = "$namespace#$k"
        mmkv.encode(k2, v)
        if (async){
            executor.post { prefs.edit().putBoolean(k2, v).commit() }
        }
    }

    fun removeKeys( vararg ks: String) {
        migrateIfNeeded()
        mmkv.removeValuesForKeys(ks.map { "$namespace#$it" }.toTypedArray())
        executor.post { prefs.edit().apply { ks.forEach { remove("$namespace#$it") } }.commit() }
    }

    fun containsKey(k: String): Boolean {
        migrateIfNeeded()
        return mmkv.containsKey("$namespace#$k")
    }

    /**
     * An absent key reads as MMKV's default for the type, such as false here; containsKey tells
     * that case apart from a stored default.
     */
    fun decodeBool(k: String): Boolean {
        migrateIfNeeded()
        return mmkv.decodeBool("$namespace#$k")
    }

    fun decodeInt(k: String): Int {
        migrateIfNeeded()
        return mmkv.decodeInt("$namespace#$k")
    }

    fun decodeLong(k: String): Long {
        migrateIfNeeded()
        return mmkv.decodeLong("$namespace#$k")
    }

    fun decodeString(k: String): String? {
        migrateIfNeeded()
        return mmkv.decodeString("$namespace#$k")
    }

    fun removeKey(k: String) {
        migrateIfNeeded()
        mmkv.removeValueForKey("$namespace#$k")
        // Also off the SharedPreferences copy, after any async write queued before, so a recovery
        // does not bring the value back.
        executor.post { prefs.edit().remove("$namespace#$k").commit() }
    }

    companion object {
        @Volatile
        private var instance: KeyValueStore? = null
        /**
         * This throws until init has run, because instance is only set there.
         */
        fun getInstance() = instance!!
        private val mmkvLazy = lazy {
            MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null).apply {
                enableAutoKeyExpire(0)
            }
        }
        private val mmkv get() = mmkvLazy.value
        /**
         * Must run before any store is used. It loads MMKV's native library through ReLinker, logs
         * at debug level only in debuggable builds, and registers the handler before the default
         * store exists.
         */
        fun init() {
            MMKV.initialize(
                AdContext.activity!!,
                { libName -> ReLinker.loadLibrary(AdContext.activity, libName) },
                if (isDebuggable()) MMKVLogLevel.LevelDebug else MMKVLogLevel.LevelWarning,
            )
            MMKV.registerHandler(MmkvHandler())
            instance = KeyValueStore("dft")
        }

        @Volatile
        private var importPending: Boolean = false

        private class MmkvHandler : MMKVHandler {
            override fun wantLogRedirecting(): Boolean {
                return false
            }

            override fun mmkvLog(
                level: MMKVLogLevel?,
                file: String?,
                line: Int,
                function: String?,
                message: String?
            ) {
            }

            /**
             * Returning OnErrorDiscard drops the damaged data, and setting importPending makes the
             * next store call refill MMKV from the copies.
             */
            override fun onMMKVCRCCheckFail(file: String?): MMKVRecoverStrategic? {
                SdkDiagnostics.reportException(Exception("mmkv_onMMKVCRCCheckFail-$file"))
                importPending = true
                return MMKVRecoverStrategic.OnErrorDiscard
            }

            override fun onMMKVFileLengthError(file: String?): MMKVRecoverStrategic? {
                SdkDiagnostics.reportException(Exception("mmkv_onMMKVFileLengthError-$file"))
                importPending = true
                return MMKVRecoverStrategic.OnErrorDiscard
            }

        }
    }
}
