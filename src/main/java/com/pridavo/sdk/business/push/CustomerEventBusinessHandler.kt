package com.pridavo.sdk.business.push

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * A CustomerEvent (the name and data of a game event) is logged to analytics, whole numbers as
 * longs, other numbers as doubles and the rest as text.
 */
class CustomerEventBusinessHandler : EventSource {
    private fun onCustomerEvent(requestId: Int, event: Pair<String, Map<String, Any?>>, context: EventHandlerContext) {
        val params = Bundle()
        for ((k, v) in event.second) {
            when (v) {
                is Int, is Long -> params.putLong(k, (v as Number).toLong())
                is Number -> params.putDouble(k, v.toDouble())
                else -> params.putString(k, v?.toString())
            }
        }
        FirebaseAnalytics.getInstance(AdContext.currentActivity()!!).logEvent(event.first, params)
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(ReceiverHandler(EventCode.CustomerEvent.ordinal, this::onCustomerEvent))
}
