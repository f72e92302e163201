/*
 * One shared router holds queued work until the analytics instance is set. The lock keeps each
 * function from being both run and left queued.
 */
package com.pridavo.sdk.business.push

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Runs work on the analytics instance: at once when it is set, else once it is.
 */
class PushEventRouter {
    private val pending = mutableListOf<(FirebaseAnalytics) -> Unit>()

    var analytics: FirebaseAnalytics? = null
        set(value) {
            val waiting = synchronized(this) {
                field = value
                // Setting null keeps the queue. Queued functions run once each, outside the lock.
                pending.toList().also { if (value != null) pending.clear() }
            }
            value?.let { a -> waiting.forEach { it(a) } }
        }

    fun register(fn: (FirebaseAnalytics) -> Unit) {
        val now = synchronized(this) { analytics.also { if (it == null) pending.add(fn) } }
        now?.let(fn)
    }

    companion object {
        private val instance = PushEventRouter()

        fun getInstance(): PushEventRouter = instance
    }
}
