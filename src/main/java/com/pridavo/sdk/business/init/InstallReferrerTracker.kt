/*
 * Reads the Play install referrer once per install and reports it, retrying until a flag in
 * KeyValueStore records that the report was sent. connectAsync moves work to the pool, and connect
 * opens the lazily built client. The listener then either takes the OK path or schedules a
 * reconnect every 5 seconds. On OK, a referrer with a gclid goes to the tracking endpoint, and the
 * first tracking response sends the install_ref event. Without a gclid, that event is sent at
 * once. The disconnect counter, the one-shot reportPending flag and the single client instance are
 * shared by every reconnect and retry.
 */
package com.pridavo.sdk.business.init

import android.content.pm.PackageManager
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.AppConfig
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.SdkException
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.atomic
import java.util.Locale
import kotlin.time.Duration.Companion.seconds

/**
 * Google Play Install Referrer API 跟踪器。
 *
 * 封装 [InstallReferrerClient] 的完整生命周期管理，包含：
 * - 客户端懒加载创建
 * - 连接断开时 5 秒后自动重连
 * - gclid 参数提取与上报
 * - install_ref 安装事件统计
 * - 每断开 5 次上报一次异常
 */
class InstallReferrerTracker {

    /**
     * Counts disconnect and unavailable callbacks for the tracker's whole life, so reports go out
     * on the 5th, 10th, 15th and later events, not once per connection attempt.
     */
    private val disconnectCount = atomic(0)
    /**
     * Starts true and is cleared by the first tracking response, so tracking retries never send a
     * second install_ref event.
     */
    private val reportPending = atomic(true)
    /**
     * One client is built on first access and reused by every reconnect, the OK handler and
     * endConnection.
     */
    private val clientLazy = lazy(::createClient)

    val clientInstance: InstallReferrerClient get() = clientLazy.value

    /**
     * 启动异步连接（在后台线程中执行）。
     */
    fun connectAsync() {
        ExecutorDispatcher.executeOnPool { connect() }
    }

    /**
     * 若尚未上报过，建立连接并注册状态监听。
     */
    private fun connect() {
        // Checked again on each scheduled reconnect, so once the flag is stored, pending retries
        // end without connecting.
        if (KeyValueStore.getInstance()!!.decodeBool("install_ref_sent")) return
        clientLazy.value.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                GlobalLogger.debug { "InstallReferrer onInstallReferrerSetupFinished-$responseCode" }
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        handleReferrerOk()
                    }

                    // Both codes go to the same handler as a disconnect callback: they count
                    // toward the diagnostic report and retry after 5 seconds.
                    InstallReferrerResponse.SERVICE_UNAVAILABLE,
                    InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                        handleServiceDisconnected()
                    }

                    else -> {
                        // Any other setup code is reported with its number, and the connection is
                        // closed with no retry.
                        SdkDiagnostics.reportException(SdkException("install_ref_fail-$responseCode"))
                        clientLazy.value.endConnection()
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                GlobalLogger.debug { "InstallReferrer onInstallReferrerServiceDisconnected" }
                handleServiceDisconnected()
            }

            // With a gclid, the install event is left to the tracking response and the flag is not
            // stored here. Without one, the raw referrer fields are posted and the flag is stored.
            private fun handleReferrerOk() {
                val details = clientLazy.value.installReferrer
                if (!tryExtractGclid(details)) {
                    sendInstallEvent(details.installBeginTimestampSeconds, true) {
                        mapOf(
                            KEY_R to details.installReferrer,
                            KEY_C to details.referrerClickTimestampSeconds,
                            KEY_B to details.installBeginTimestampSeconds,
                            KEY_SC to details.referrerClickTimestampServerSeconds,
                        )
                    }
                }
                clientLazy.value.endConnection()
            }

            private fun handleServiceDisconnected() {
                // Example: with the counter at 9, this call makes it 10, and 10 % 5 == 0 sends one
                // report.
                if (disconnectCount.incrementAndGet() % 5 == 0) {
                    SdkDiagnostics.reportException(SdkException("install_ref_disconnected"))
                }
                ExecutorDispatcher.schedule(5.0.seconds) { connect() }
            }
        })
    }

    /**
     * The post is gated by the timestamp check, but the flag is stored whenever persist is true.
     * An out-of-range timestamp therefore still marks the install as sent. extra() is built only
     * when the post happens.
     */
    private fun sendInstallEvent(
        beginTimestampSec: Long,
        persist: Boolean,
        extra: () -> Map<String, Any>,
    ) {
        if (isValidInstallTime(beginTimestampSec)) {
            ApiUrls.pushHelper.post(
                "/flowsdk/event",
                mapOf("event" to "install_ref", "data" to extra()),
                retryCount = 1,
            )
        }
        if (persist) {
            KeyValueStore.getStorage().encodeBool("install_ref_sent", true)
        }
    }

    /** 上报安装归因参数（含 gclid）到追踪接口。 */
    private fun reportInstallDetails(details: ReferrerDetails, gclid: String) {
        // Prefers the id from device info and falls back to the stored one. Null or empty gives
        // the all-zero id and lat "1".
        val advertiserId = ApiUrls.deviceInfo.adid ?: AdvertisingIdCache.read()
        val adId = if (advertiserId.isNullOrEmpty()) "00000000-0000-0000-0000-000000000000" else advertiserId
        // Example: "0000-00" matches [0-]+, so lat becomes "1". Any id with another character
        // gives "0".
        val limit = if (advertiserId.isNullOrEmpty() || Regex("[0-]+").matches(advertiserId)) "1" else "0"
        // Any failure, including a null activity, gives an empty version instead of aborting the
        // report.
        val appVersion = try {
            AdContext.activity!!.packageManager.getPackageInfo(AdContext.activity!!.packageName, PackageManager.GET_META_DATA).versionName
        } catch (_: Throwable) {
            ""
        }
        val locale = Locale.getDefault()
        val system = "${locale.language}_${locale.country}; ${Build.MODEL}; Build/${Build.ID};"
        // If the timestamp fails the check, nothing is posted, no response arrives, and the flag
        // is never stored on this path.
        if (isValidInstallTime(details.installBeginTimestampSeconds)) {
            postTracking(details, mapOf(
                KEY_UA to system,
                KEY_RDID to adId,
                KEY_LIMIT to limit,
                KEY_APPV to appVersion,
                KEY_OSV to Build.VERSION.RELEASE,
                KEY_SDKV to AppConfig.sdkVersion,
                KEY_GCLID to gclid,
            ))
        }
    }

    /** 发送追踪数据并挂载响应回调。 */
    private fun postTracking(details: ReferrerDetails, paramObj: Map<String, Any?>) {
        val url = ApiUrls.buildUrl("/sdk/api/tracking")
        BusinessApi.request(HttpRequest("POST", url), paramObj, 0, true) { error, _, _ ->
            onTrackingResponse(details, paramObj, error)
        }
    }

    /** 处理追踪响应：仅首次响应时上报安装事件；error 不为空时 3 秒后重新发送。 */
    private fun onTrackingResponse(
        details: ReferrerDetails,
        data: Map<String, Any?>,
        error: HttpError?,
    ) {
        val noError = error == null
        // Only the first response sends the install event. A success stores the flag; a failure
        // does not, so a later connect reads the referrer again.
        if (reportPending.compareAndSet(expect = true, update = false)) {
            val paramsTag = if (noError) "req_succ" else "req_fail"
            sendInstallEvent(details.installBeginTimestampSeconds, noError) {
                buildReferrerParams(details, paramsTag)
            }
        }
        if (!noError) {
            // Keeps reposting the same payload every 3 seconds while responses carry an error;
            // this code sets no attempt limit.
            ExecutorDispatcher.schedule(3.0.seconds) { postTracking(details, data) }
        }
    }

    /**
     * 尝试从安装引用中提取 gclid 并异步上报。
     *
     * @return 是否提取到 gclid
     */
    private fun tryExtractGclid(details: ReferrerDetails): Boolean {
        // Takes the text after "gclid=" up to the next "&". Example: "a=1&gclid=xyz&b=2" gives
        // "xyz". "gclid=&" does not match, because + needs one character.
        val matchResults = Regex("gclid=([^&]+)").find(details.installReferrer)
        val gclidValue = matchResults?.groupValues?.getOrNull(1)
        if (gclidValue != null) {
            ExecutorDispatcher.executeOnPool { reportInstallDetails(details, gclidValue) }
            return true
        }
        return false
    }

    /**
     * 判断给定的安装时间戳（秒）是否有效。
     *
     * 有效时间戳为 0（未设置）或大于 1687795200，
     * 介于两者之间的时间戳将跳过安装跟踪。
     */
    private fun isValidInstallTime(beginTimestampSec: Long): Boolean {
        // Zero passes. Any value from 1 up to and including the constant fails, as do negative
        // values.
        return beginTimestampSec == 0L || beginTimestampSec > 1687795200L
    }

    private companion object {
        private const val KEY_R = "r"
        private const val KEY_C = "c"
        private const val KEY_B = "b"
        private const val KEY_SC = "sc"
        private const val KEY_UA = "ua"
        private const val KEY_RDID = "rdid"
        private const val KEY_LIMIT = "lat"
        private const val KEY_APPV = "appv1"
        private const val KEY_OSV = "osv"
        private const val KEY_SDKV = "sdkv"
        private const val KEY_GCLID = "gclid"

        /**
         * Uses AdContext.activity as it is at the moment the client is first built.
         */
        private fun createClient(): InstallReferrerClient {
            return InstallReferrerClient.newBuilder(AdContext.activity).build()
        }

        /**
         * 根据上报结果构造安装事件参数。
         *
         * @param details 安装引用详情
         * @param msg     上报结果标记："req_succ" 或 "req_fail"
         */
        private fun buildReferrerParams(details: ReferrerDetails, msg: String): Map<String, Any> = mapOf(
            KEY_R to details.installReferrer + "&msg=$msg",
            KEY_C to details.referrerClickTimestampSeconds,
            KEY_B to details.installBeginTimestampSeconds,
            KEY_SC to details.referrerClickTimestampServerSeconds,
        )
    }
}

/**
 * The advertising id kept in storage by the last report of it.
 */
object AdvertisingIdCache {
    fun read(): String? = KeyValueStore.getStorage().decodeString("ad_id")
}
