/*
 * A queue for running functions at once or after a delay.
 */
package com.pridavo.sdk.common.executor

import kotlin.time.Duration

interface TaskQueue {
    fun post(fn: () -> Unit)
    fun postDelayed(delay: Duration, fn: () -> Unit)
    fun pollDelayed(delay: Duration, fn: () -> Boolean)
}
