/*
 * Parses and writes flow tokens: a prefixed header of pipe-separated fields, a comma, then the
 * original name.
 */
package com.pridavo.sdk.business.login1

class FlowToken(
    val originalName: String,
    val detail: String?,
    val extra: String?,
) {
    companion object {
        // Format: "FLOW!APP@#" + "|detail|extra|" + "," + originalName; anything else is taken as the plain name
        @JvmStatic
        fun parse(value: String?): FlowToken {
            var name = value
            var detail: String? = null
            var extra: String? = null
            if (value != null && value.startsWith("FLOW!APP@#")) {
                // For "FLOW!APP@#|d|e|,n", the 10-character prefix is cut and the comma split
                // gives "|d|e|" and "n", so detail is "d", extra "e" and name "n"; serializing
                // that token gives the same string.
                val parts = value.substring(10).split(',', limit = 2)
                val meta = parts[0].split('|')
                detail = if (meta.size > 1) meta[1] else null
                if (meta.size > 2) extra = meta[2]
                name = if (parts.size > 1) parts[1] else ""
            }
            return FlowToken(name ?: "", detail, extra)
        }
    }

    fun serialize(): String {
        return "FLOW!APP@#${listOf("", detail.orEmpty(), extra.orEmpty(), "")
            .joinToString("|")},$originalName"
    }
}
