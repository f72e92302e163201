/*
 * Keeps the newest downstream (version, data) pair for one event, persists it, and feeds it one at
 * a time to a subclass's handleData on a queue shared by all handlers. storeData and
 * loadFromStorage fill pending and schedule a flush. flushPending moves pending into committed,
 * drops it if the applied version is already at least as new, and otherwise calls handleData. A
 * false result, or a later resolve call (a failed one only when newer data waits), records the
 * version as applied; a flush with nothing pending does nothing. Every state change
 * happens under the handler's own lock, so flushes and resolves on one handler never interleave.
 */
package com.pridavo.sdk.business.down

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.executor.TaskQueue
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic

abstract class DownEventHandler(val event: String) {

    /**
     * Holds the applied version, read from storage on first use and compared against incoming
     * versions to drop stale data.
     */
    private val versionLazy = lazy { createVersionRef() }
    val versionRef: AtomicRef<String?> get() = versionLazy.value

    // `pending` holds the latest received (version, data) pair; `committed` is the
    // pair currently handed to handleData and waiting to be resolved.
    private var pending: Pair<String, String>? = null
    private var committed: Pair<String, String>? = null

    /**
     * The pair is persisted first so loadFromStorage can recover it later. A flush is scheduled
     * only when nothing is committed, because otherwise resolve schedules the next one.
     */
    fun storeData(version: String, data: String) {
        synchronized(this) {
            KeyValueStore.getInstance().encodeString(StorageKeys.getDownKey(event), "$version,{$data}")
            pending = version to data
            if (committed == null) scheduleFlush()
        }
    }

    fun resolve(success: Boolean) {
        synchronized(this) {
            // With failure and nothing newer waiting, the committed pair is put back as pending
            // and flushed again. In every other case its version is recorded as applied.
            committed?.let { c ->
                if (!success && pending == null) {
                    pending = c
                    committed = null
                    scheduleFlush()
                    return
                } else {
                    KeyValueStore.getInstance().encodeString(StorageKeys.getDownVersionKey(event), c.first)
                    versionRef.value = c.first
                    committed = null
                }
            }
            // The stored pair is removed only when nothing is left waiting.
            if (pending == null) {
                KeyValueStore.getInstance().removeKey(StorageKeys.getDownKey(event))
            } else {
                scheduleFlush()
            }
        }
    }

    // Returns true when the outcome is reported later through resolve(); false commits the version at once.
    abstract fun handleData(data: String): Boolean

    fun scheduleFlush() {
        executor.post { flushPending() }
    }

    private fun flushPending() {
        synchronized(this) {
            if (committed == null && pending != null) {
                committed = pending!!
                pending = null
                val version = versionRef.value
                // Versions compare as strings, so an applied "5" against an incoming "3" drops the
                // data without calling handleData.
                if (version != null && version >= committed!!.first) {
                    committed = null
                    KeyValueStore.getInstance().removeKey(StorageKeys.getDownKey(event))
                } else if (!handleData(committed!!.second)) {
                    KeyValueStore.getInstance().encodeString(
                        StorageKeys.getDownVersionKey(event),
                        committed!!.first
                    )
                    versionRef.value = committed!!.first
                    committed = null
                    KeyValueStore.getInstance().removeKey(StorageKeys.getDownKey(event))
                }
            }
        }
    }

    open fun loadFromStorage() {
        synchronized(this) {
            if (pending == null) {
                val dataStr = KeyValueStore.getInstance().decodeString(StorageKeys.getDownKey(event))
                if (!dataStr.isNullOrEmpty()) {
                    // The string is split at the first comma only, so "3,{a,b}" becomes version
                    // "3" and data "{a,b}".
                    val splitStr = dataStr.split(',', limit = 2)
                    if (splitStr.size == 2 && splitStr[0].isNotEmpty() && splitStr[1].isNotEmpty()) {
                        pending = splitStr[0] to splitStr[1]
                        if (committed == null) scheduleFlush()
                    }
                }
            }
        }
    }

    companion object {
        // Shared queue on which all handlers process their pending data.
        val executor: TaskQueue by lazy { createExecutor() }

        private fun createExecutor(): TaskQueue = ExecutorDispatcher.executorFor()

        private fun DownEventHandler.createVersionRef(): AtomicRef<String?> =
            atomic(KeyValueStore.getStorage().decodeString(StorageKeys.getDownVersionKey(event)))
    }
}
