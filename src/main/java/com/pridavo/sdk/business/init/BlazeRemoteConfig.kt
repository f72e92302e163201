/*
 * Starts a separate Firebase app named blaze from fields held in AppConfig.sealedConfig, reads the
 * API domain from its Remote Config, and then listens for later updates.
 * initBlazeRemoteConfigAsync runs this on the executor pool. A missing field ends the work
 * silently, and a failed Firebase start is reported before it ends.
 */
package com.pridavo.sdk.business.init

import com.google.firebase.Firebase
import com.google.firebase.FirebaseOptions
import com.google.firebase.initialize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.util.jsonDecode
import com.pridavo.sdk.common.util.decodeWithKey
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull

/**
 * Referencing the object only forces its initialization, and nothing is called on it.
 */
fun ensureInitialized() {
    YingxiongmaoxiantuanBusiness
}

fun initBlazeRemoteConfigAsync() {
    ExecutorDispatcher.executeOnPool(::initBlazeRemoteConfig)
}

internal fun initBlazeRemoteConfig() {
    GlobalLogger.logDebug { getOnCreateLabel() }

    // The decoded JSON must hold an object under the empty key with string fields p, ak and ai. If
    // any of them is absent, the function returns before Firebase is touched.
    val details = AppConfig.sealedConfig
        .decodeWithKey()
        .jsonDecode()
        ?.getObject("")
        ?: return

    val p = details.getStringOrNull("p") ?: return

    val ak = details.getStringOrNull("ak") ?: return
    val ai = details.getStringOrNull("ai") ?: return

    val opt = FirebaseOptions.Builder()
        .setProjectId(p)
        .setApiKey(ak)
        .setApplicationId(ai)
        .build()

    val firebase = runCatching {
        // A null activity throws inside runCatching, so it is reported like any other startup
        // failure.
        AdContext.activity!!.let { Firebase.initialize(it, opt, "blaze") }
    }.getOrElse {
        SdkDiagnostics.reportException(it)
        return
    }

    val remoteConfig = FirebaseRemoteConfig.getInstance(firebase)

    // This reads whatever values Remote Config holds right now, because no fetch is requested
    // first.
    initRemoteConfigValues { remoteConfig.getConfigString(it) }

    GlobalLogger.info { getConfigListenerLabel() }
    remoteConfig.addOnConfigUpdateListener(RemoteConfigUpdateListener(remoteConfig))
}

private fun getOnCreateLabel() = "blazeOnCreate"

private fun getConfigListenerLabel() =
    "Blaze remoteConfig::addOnConfigUpdateListener"

private fun FirebaseRemoteConfig.getConfigString(key: String) = getString(key)
