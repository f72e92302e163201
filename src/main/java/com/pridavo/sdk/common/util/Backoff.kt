/*
 * Computes doubling retry delays in seconds with a capped exponent, and reset() restarts the
 * sequence.
 */
package com.pridavo.sdk.common.util

import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class Backoff(val maxExponent: Int = 6) {
    var attempts = 0
        private set

    fun nextDelay(): Duration {
        // The count rises before use, so the first delay is 2s; with the default cap of 6, delays
        // run 2, 4, 8, 16, 32, 64, 64.
        val exp = min(maxExponent, ++attempts)
        return 2.0.pow(exp).toDuration(DurationUnit.SECONDS)
    }

    fun reset() {
        attempts = 0
    }
}
