/*
 * Exception carrying a name and a message, rendered as "[name]message", with the cause's message
 * appended when there is a cause.
 */
package com.pridavo.sdk.common

open class SdkException(
    val errorName: String,
    val errorMessage: String = "",
    cause: Throwable? = null
) : Exception(cause) {
    override val message: String?
        get() = cause?.let { "[$errorName]$errorMessage,cause=${it.message}" }
            ?: "[$errorName]$errorMessage"
}
