/*
 * Wraps a loaded MaxAd as an AdPad and reports its network, its loader's name and an eCPM derived
 * from the reported revenue. Bid win and loss notices are ignored. The load time, taken at
 * construction, is checked against a 20-minute window together with the readiness probe.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.pridavo.sdk.business.ad.AdLoader
import com.pridavo.sdk.business.ad.AdPad
import com.pridavo.sdk.common.util.currentTimeMillis

/**
 * MAX 广告占位包装。记录加载时间以实现新鲜度控制。
 *
 * @param platform 所属广告平台实例
 * @param maxAd MAX 广告对象
 * @param isReady 广告可用性探测函数
 */
class MaxAdWrapper(
    private val platform: AdLoader,
    val maxAd: com.applovin.mediation.MaxAd,
    private val isReady: () -> Boolean
) : AdPad {
    /**
     * Milliseconds at the moment the wrapper is created.
     */
    private val loadedAt = currentTimeMillis()

    override val adName: String get() = loader.name

    override val ecpm: Double get() {
        // Revenue is per impression, so it is scaled per thousand: "exact" with revenue 0.0025
        // gives 2.5. Any other precision string gives 0.0.
        return when (maxAd.revenuePrecision) {
            "exact", "estimated", "publisher_defined" -> maxAd.revenue * 1000

            else -> 0.0
        }
    }

    override fun onSecondEcpmHint(ecpm: Double, secondName: String) {
    }

    override fun onFirstEcpmHint(ecpm: Double, firstName: String) {
    }

    override fun isFresh(now: Long): Boolean {
        if (!isReady()) return false
        // 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes after loadedAt.
        return loadedAt + 20 * 60 * 1000 > now
    }

    override fun isStale(now: Long): Boolean = !isFresh(now)

    override val loader: AdLoader get() = platform

    override val network: String get() {
        return maxAd.networkName
    }
}
