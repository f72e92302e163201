/*
 * Scales an integer amount by divisor and rounds it to two decimals; for example, 1234567 becomes
 * 1.23.
 */
package com.pridavo.sdk.business.charge

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 金额格式化：输入为最小单位整数，按除数缩放，保留两位小数，四舍五入（RoundingMode.HALF_UP）。
 */
internal fun formatAmount(value: Long, divisor: Int = 1000000): String {
    return BigDecimal(value.toDouble() / divisor).setScale(2, RoundingMode.HALF_UP).toString()
}
