/*
 * Where an account is; null and empty strings both count as absent.
 */
package com.pridavo.sdk.business.login1

data class ExtraInfo(val region: String?, val country: String?) {
    fun hasRegion() = !region.isNullOrEmpty()
    fun hasCountry() = !country.isNullOrEmpty()
}
