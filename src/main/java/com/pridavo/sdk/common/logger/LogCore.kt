package com.pridavo.sdk.common.logger

import android.util.Log

enum class LogLevel(val priority: Int) { DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR) }

/**
 * Every logger ends here: one line to android.util.Log, with the stack trace appended when a
 * throwable is given.
 */
object LogCore {
    fun log(level: LogLevel, tag: String, t: Throwable?, msg: String) {
        Log.println(level.priority, tag, if (t == null) msg else msg + "\n" + Log.getStackTraceString(t))
    }
}
