package com.pridavo.sdk.common.logger

import com.pridavo.sdk.common.AppConfig
import kotlin.reflect.KClass

/**
 * Tagged with the class's simple name unless a call gives its own tag. Messages are built only when
 * logged.
 */
open class ClassLogger(cls: KClass<*>?) {
    private val name = cls?.simpleName ?: AppConfig.sdkName

    private fun out(level: LogLevel, tag: String?, t: Throwable?, msg: () -> String) =
        LogCore.log(level, tag ?: name, t, msg())

    fun debug(tag: String? = null, msg: () -> String) = out(LogLevel.DEBUG, tag, null, msg)
    fun info(tag: String? = null, msg: () -> String) = out(LogLevel.INFO, tag, null, msg)
    fun warn(tag: String? = null, msg: () -> String) = out(LogLevel.WARN, tag, null, msg)
    fun log(defaultLog: () -> String) = out(LogLevel.DEBUG, null, null, defaultLog)
    fun log(t: Throwable, msg: () -> String) = out(LogLevel.WARN, null, t, msg)
    fun error(t: Throwable? = null, tag: String? = null, msg: () -> String) = out(LogLevel.ERROR, tag, t, msg)
}

/**
 * The SDK-wide logger, tagged with the SDK name.
 */
object GlobalLogger : ClassLogger(null) {
    fun logDebug(tag: String? = null, msg: () -> String) = debug(tag, msg)
    fun logWarn(tag: String? = null, msg: () -> String) = warn(tag, msg)
}
