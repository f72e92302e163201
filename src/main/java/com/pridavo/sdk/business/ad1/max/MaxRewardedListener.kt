/*
 * Extends the shared MAX listener for rewarded ads. When the user earns a reward, it asks the
 * current show session, if one is set, to schedule the reward.
 */
package com.pridavo.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.pridavo.sdk.business.ad.AdLoader

/**
 * MAX 激励广告监听器。
 *
 * @param handler 所属广告平台实例
 * @param isReady 广告可用性探测函数
 */
class MaxRewardedListener(
    handler: AdLoader, isReady: () -> Boolean
) : MaxAdListenerBase(handler, isReady), MaxRewardedAdListener {
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        showSession.value?.scheduleReward()
    }
}
