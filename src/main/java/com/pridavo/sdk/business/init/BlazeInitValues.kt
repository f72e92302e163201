/*
 * Reads the API domain for the current protocol version through a lookup the caller supplies, and
 * stores it in ApiUrls.apiDomain when the lookup gives a non-blank value. Startup and later Remote
 * Config updates both come through here.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.logger.GlobalLogger

internal fun initRemoteConfigValues(get: (String) -> String?) {

    // The key carries the protocol version, so a version of 3 reads api_domain_3. Null, empty or
    // whitespace-only values leave the domain unchanged.
    val initKey = "api_domain_${AppConfig.protocolVersion}"
    GlobalLogger.logDebug { getInitLogMessage(initKey) }

    val apiDomain = get(initKey)?.trim().orEmpty()
    if (apiDomain.isNotEmpty()) {
        GlobalLogger.logDebug { getApiDomainLogMessage(apiDomain) }
        // A value of 1 is replaced by SdkHelper.supportHost rather than used as a domain.
        val domain = if (apiDomain == "1") SdkHelper.supportHost else apiDomain
        ApiUrls.apiDomain.value = domain
    }
}

private fun getInitLogMessage(initKey: String) = "blazeRemoteConfigInitValues, $initKey"

private fun getApiDomainLogMessage(apiDomain: String) =
    "blazeRemoteConfigInitValues, apiDomain=$apiDomain"
