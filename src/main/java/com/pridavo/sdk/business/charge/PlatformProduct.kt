/*
 * Immutable product record with an untyped extra platformData value.
 */
package com.pridavo.sdk.business.charge

data class PlatformProduct(val id: String, val name: String, val money: String, val num: String, val currency: String, val platformData: Any?)
