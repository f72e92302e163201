/*
 * Reports 1 or 0 for whether the SIM is ready and its country ISO code is "cn", running the check
 * once on the executor pool and caching the result for later calls.
 */
package com.pridavo.sdk.business.login1

import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.executor.ExecutorDispatcher
import android.content.Context
import android.telephony.TelephonyManager

/**
 * 基于 SIM 卡运营商国家码检测设备是否为中国大陆。
 *
 * 首次检测结果缓存在 [cachedCnFlag] 中,检测本身在线程池执行。
 */
internal object SimRegionDetector {

    /**
     * Null means not yet detected; the value is written only after a detection finishes, so
     * concurrent first calls can each run one.
     */
    @Volatile
    private var cachedCnFlag: Int? = null

    /** 查询 SIM 是否为中国大陆,结果通过 fn 回传(1 是,0 否)。 */
    fun queryIsChinaSim(fn: (Int) -> Unit) {
        // 优先返回已缓存值
        cachedCnFlag?.let { flag ->
            fn(flag)
            return
        }
        // On this path fn runs on a pool thread, but on the caller's thread when the cached branch
        // returns early.
        ExecutorDispatcher.executeOnPool { detectSimRegion(fn) }
    }

    /** SIM 区域检测实现。 */
    private fun detectSimRegion(fn: (Int) -> Unit) {
        val result = try {
            val activity = AdContext.activity!!
            val telMgr = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telMgr.simState == TelephonyManager.SIM_STATE_READY &&
                telMgr.simCountryIso.lowercase() == "cn"
            ) 1 else 0
        } catch (e: Throwable) {
            // Any failure, including a missing activity, yields 0, and that 0 is cached like a
            // real result, so detection is never retried.
            SdkDiagnostics.reportException(e)
            0
        }
        cachedCnFlag = result
        fn(result)
    }
}
