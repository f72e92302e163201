/*
 * Keeps two persistent counts, heartbeats and rewarded events. Each count loads lazily from
 * KeyValueStore into an atomic integer on first use. An increment bumps the in-memory value
 * atomically and writes the new value under its StorageKeys entry, so the count survives restarts.
 * One shared object is reached through the companion's instance property.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class HeartbeatCounters {
    private val heartbeatCounterLazy = lazy { createHeartbeatCounter() }
    private val rewardedCounterLazy = lazy { createRewardedCounter() }

    val heartbeatCounter by heartbeatCounterLazy
    val rewardedCounter by rewardedCounterLazy

    val heartbeat: Int
        get() = heartbeatCounterLazy.value.value

    val rewarded: Int
        get() = rewardedCounterLazy.value.value

    fun incrementHeartbeat() {
        val storage = KeyValueStore.getStorage()
        // Stores the value returned by incrementAndGet. Example: a count of 4 becomes 5 in memory,
        // and 5 is written.
        storage.encodeInt(StorageKeys.heartbeatKey, heartbeatCounterLazy.value.incrementAndGet())
    }

    fun incrementRewarded() {
        val storage = KeyValueStore.getStorage()
        storage.encodeInt(StorageKeys.rewardedKey, rewardedCounterLazy.value.incrementAndGet())
    }

    companion object {
        val instanceLazy = lazy { createInstance() }
        val instance by instanceLazy

        private fun createInstance(): HeartbeatCounters {
            return HeartbeatCounters()
        }
        
        private fun createHeartbeatCounter(): AtomicInt {
            val storage = KeyValueStore.getStorage()
            // Whatever decodeInt returns for the key becomes the starting count.
            return atomic(storage.decodeInt(StorageKeys.heartbeatKey))
        }

        private fun createRewardedCounter(): AtomicInt {
            val storage = KeyValueStore.getStorage()
            return atomic(storage.decodeInt(StorageKeys.rewardedKey))
        }
    }
}
