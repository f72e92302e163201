/*
 * Converts charge data to and from 36-character codes laid out as 8-4-4-4-12 dash-separated
 * groups. formatOrderId builds such a code from an order serial, and encodeCharge builds an
 * "FF"-prefixed code carrying amount, currency and region. decodeCharge chooses between the two
 * layouts by the first two characters and splits charge codes on the markers encodeCharge writes:
 * 'A' for the dot, 'F' between fields and '9' as filler.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.common.logger.GlobalLogger

/**
 * orderSn needs at least 18 characters. Its first two characters become uppercase hex codes, e.g.
 * 'A' (65) gives "41". A 30-character serial therefore fills 8+4+4+4+12 plus four dashes, 36 in
 * all.
 */
fun formatOrderId(orderSn: String): String {
    val builder = StringBuilder(36)
    val first = orderSn[0].code.toString(16).padStart(2, '0')
    val second = orderSn[1].code.toString(16).padStart(2, '0')
    builder.append(first.uppercase())
    builder.append(second.uppercase())
    builder.append(orderSn.substring(2, 6)).append('-')
    builder.append(orderSn.substring(6, 10)).append('-')
    builder.append(orderSn.substring(10, 14)).append('-')
    builder.append(orderSn.substring(14, 18)).append('-')
    builder.append(orderSn.substring(18))
    if (builder.length < 36) {
        val padding = 36 - builder.length
        builder.append("".repeat(padding))
    }
    val text = builder.toString()
    GlobalLogger.debug { "$orderSn -> $text" }
    return text
}

fun encodeCharge(
    num: String,
    currency: String,
    region: String
): String {
    val builder = StringBuilder(36)
    builder.append("FF")
    // count equals the builder's length, so dashes land at indices 8, 13, 18 and 23.
    var count = 2
    // Writes one character ('.' becomes 'A') and inserts dashes at the group boundaries.
    val emitChar = { char: Char ->
        if (char != '.') {
            builder.append(char)
        } else {
            builder.append('A')
        }
        count += 1
        if (count == 8 || count == 13 || count == 18 || count == 23) {
            builder.append('-')
            count += 1
        }
    }
    if (num.length <= 13) {
        for (ch in num) {
            emitChar(ch)
        }
    } else {
        val parts = num.split(limit = 2, delimiters = *charArrayOf())
        val intPart = parts[0]
        // Long amounts are cut so that integer and fraction digits total 12. For example, a
        // 10-digit integer part keeps 2 fraction digits. Otherwise, no amount is written.
        if (parts.size == 2 && intPart.length <= 13) {
            var finalText = intPart
            if (intPart.length < 12) {
                val fraction = parts[1].substring(0, 12 - intPart.length)
                finalText = "$finalText.$fraction"
            }
            for (ch in finalText) {
                emitChar(ch)
            }
        }
    }
    emitChar('F')

    for (ch in currency) {
        // Each character becomes its code in octal, padded to three digits, e.g. 'A' (65) gives
        // "101".
        val bits = ch.code.toString(8).uppercase().padStart(3, '0')
        for (bit in bits) {
            emitChar(bit)
        }
    }
    emitChar('F')

    for (ch in region) {
        val bits = ch.code.toString(8).uppercase().padStart(3, '0')
        for (bit in bits) {
            emitChar(bit)
        }
    }

    // With num "9.99", currency "USD" and region "CN", this gives 36-8-4-9-6 = 9 filler
    // characters. The constants cover "FF", the two 'F' separators and the four dashes.
    var padding = 36 - 7 - num.length - currency.length * 3 - 1 - region.length * 3
    if (padding > 0) {
        // '9' is not an octal digit, so decodeCharge can end the region at the first '9'.
        val fill = "9".repeat(padding)
        for (ch in fill) {
            emitChar(ch)
        }
    }
    val text = builder.toString()
    GlobalLogger.debug { "$num,$currency,$region -> $text" }
    return text
}

/**
 * Slot 0 receives an order serial, and slots 1 to 3 receive amount, currency and region. Unfilled
 * slots stay null.
 */
fun decodeCharge(code: String?): Array<String?> {
    val result = arrayOfNulls<String>(4)
    if (code == null) {
        return result
    }
    val normalized = code.uppercase()
    if (!normalized.contains(Regex(""))) {
        return result
    }
    if (normalized.contains(Regex(""))) {
        return result
    }
    // Stages 0 and 1 skip the prefix. Each 'F' then moves from amount to currency to the last
    // field, and dashes are skipped.
    if ((normalized[0] == 'F' || normalized[0] == 'E') && normalized[1] == 'F') {
        var stage = 0
        val amountBuilder = StringBuilder()
        val currencyBuilder = StringBuilder()
        val accountBuilder = StringBuilder()
        for (ch in normalized) {
            when {
                stage == 0 || stage == 1 -> {
                    stage += 1
                }

                ch == '-' -> {
                }

                stage == 2 -> {
                    when (ch) {
                        'A' -> amountBuilder.append('.')
                        'F' -> stage = 3
                        else -> amountBuilder.append(ch)
                    }
                }

                stage == 3 -> {
                    if (ch == 'F') {
                        stage = 4
                    } else {
                        currencyBuilder.append(ch)
                    }
                }

                else -> {
                    if (ch == '9') {
                        break
                    }
                    accountBuilder.append(ch)
                }
            }
        }
        result[1] = amountBuilder.toString()
        result[2] = decodeOctal(currencyBuilder.toString())
        result[3] = decodeOctal(accountBuilder.toString())
    } else {
        // Reverses formatOrderId. Letters come back uppercase because the input was uppercased.
        val high = normalized.substring(0, 2).toInt(16).toChar()
        val low = normalized.substring(2, 4).toInt(16).toChar()
        val stageStrings = normalized.substring(4, 8)
        val nextStage = normalized.substring(9, 13)
        val accountPart = normalized.substring(14, 18)
        val uidPart = normalized.substring(19, 23)
        val finalPart = normalized.substring(24)
        result[0] = high.toString() + low + stageStrings + nextStage + accountPart + uidPart + finalPart.trimEnd(*charArrayOf())
    }
    return result
}

// Turns groups of three octal digits back into characters.
private fun decodeOctal(text: String): String {
    // Any length that is not a multiple of three, or any non-octal triple, yields "" rather than a
    // partial result.
    if (text.length % 3 != 0) {
        return ""
    }
    val builder = StringBuilder()
    run {
        val indices = text.indices
        val step = 3
        // limit is the start of the last triple, e.g. 3 for six digits. For empty text, it falls
        // back to -1.
        val limit = (0..indices.last step step).lastOrNull() ?: indices.last
        if (limit < 0) {
            return@run
        }
        var index = 0
        while (true) {
            val value = "" + text[index] + text[index + 1] + text[index + 2]
            val code = value.toIntOrNull(8)
            if (code == null) {
                return ""
            }
            builder.append(code.toChar())
            if (index != limit) {
                index += step
                continue
            }
            break
        }
    }
    return builder.toString()
}
