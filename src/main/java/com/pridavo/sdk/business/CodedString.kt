/*
 * Pairs a string with its encrypted form, computed once at construction.
 */
package com.pridavo.sdk.business

import com.pridavo.sdk.common.util.encrypt

class CodedString(val source: String) {
    val encoded: String
    init {
        encoded = source.encrypt()!!
    }
}
