package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.HeartbeatCounters
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.atomic

const val heartbeatIntervalSeconds = 60L

private val isFirstHeartBeat = atomic(true)

object FlowHeartBeat {
    /**
     * Starts the heartbeat, which PushHeartBeatLifecycle stops and restarts as the app leaves and
     * comes back to the front.
     */
    fun start() = PushHeartBeatLifecycle.getInstance().startHeartBeatAsync()
}

/**
 * The heartbeat's session: a return to the front opens a new one, whose first beat is a first.
 */
object PushSession {
    fun mark(newSession: Boolean) {
        isFirstHeartBeat.value = newSession
    }

    fun heartBeat() = sendHeartBeat()
}

/**
 * This is computed once per process. isFirst is true only when no fopenTime was stored, and
 * writing it makes later processes see false.
 */
private val startState = lazy {
    val kv = KeyValueStore.getStorage()
    var startTime = kv.decodeString(StorageKeys.fopenTime)
    var isFirst = false
    if (startTime == null) {
        startTime = (System.currentTimeMillis() / 1000).toString()
        KeyValueStore.getInstance()!!.encodeString(StorageKeys.fopenTime, startTime, true)
        isFirst = true
    }

    isFirst to startTime
}

fun reportRemoteConfigError(msg: String) {
    SdkDiagnostics.reportException(SdkException("remote-config", msg))
}

fun sendFlowStart(isOpenInCommerce: Boolean = false, data: MutableMap<String, Any?>? = null) {
    // A commerce open gives 3 even on the first launch. Otherwise the first launch gives 1 and
    // later launches give 2.
    val flow = when {
        isOpenInCommerce -> "3"
        startState.value.first -> "1"
        else -> "2"
    }

    // A caller-supplied map gets the f entry added in place. Without one, a new single-entry map
    // is sent.
    val params = data?.also { it["f"] = flow } ?: mapOf("f" to flow)
    ApiUrls.pushHelper.post("/flowsdk/start", params, retryCount = 2)
}

fun getStartState(): Pair<Boolean, String> = startState.value

fun sendHeartBeat() {
    GlobalLogger.logDebug { getHeartBeatLabel() }
    HeartbeatCounters.instanceLazy.value.incrementHeartbeat()
    // Only the first heartbeat of a session (the process, or PushSession.mark) sends h_time 1, and
    // every later one sends 2.
    ApiUrls.pushHelper.report(
        "heartbeat1",
        mapOf(
            "type" to "1",
            "h_time" to if (isFirstHeartBeat.value) "1" else "2"
        )
    )

    isFirstHeartBeat.value = false
}

private fun getHeartBeatLabel() = "pushHeartBeat"
