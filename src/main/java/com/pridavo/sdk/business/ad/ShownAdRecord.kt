package com.pridavo.sdk.business.ad

/**
 * The record of a shown ad: platform and unit of the loader, the network that served it
 * ([unionName]) and its placement there, and its eCPM. Revenues are reported in US dollars.
 */
class ShownAdRecord(
    private val platformName: String,
    private val unitId: String,
    val unionName: String,
    override val placement: String,
    private val ecpmValue: Double,
    private val revenuePrecision: String?,
) : PadRecord {
    override fun platform() = platformName
    override fun unitName() = unitId
    override fun adSource() = unionName
    override fun ecpm() = ecpmValue
    override fun precision() = revenuePrecision
    override fun currency() = "USD"
}
