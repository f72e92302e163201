package com.pridavo.sdk.business.ad

/**
 * An ad as shown: who served it and what it earned, as the click and revenue events report it.
 */
interface PadRecord {
    val placement: String

    fun platform(): String
    fun unitName(): String
    fun adSource(): String
    fun ecpm(): Double
    fun precision(): String?
    fun currency(): String
}
