/*
 * Holds an HTTP failure's code, message and type, rendered as "[type=code]msg"; a prefix "p" gives
 * "p,error=[type=code]msg".
 */
package com.pridavo.sdk.common.http

import com.pridavo.sdk.common.SdkException

class HttpError(val code: Int, val msg: String, val type: ErrorType) {
    fun toException(name: String, prefix: String? = null): SdkException {
        return SdkException(name, if (prefix != null) "$prefix,error=$this" else toString())
    }

    override fun toString(): String {
        return "[$type=$code]$msg"
    }
}
