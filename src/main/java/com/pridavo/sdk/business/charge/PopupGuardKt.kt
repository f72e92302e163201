/*
 * Runs fn at once unless the object has the key "ty". In that case the object and fn are sent as
 * an event, and the handler decides when fn runs.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.common.event.sendEvent
import kotlinx.serialization.json.JsonObject

/**
 * 弹窗守卫：含 "ty" 键则把 (对象, [fn]) 作为事件发出，由事件处理方决定何时执行 [fn]；否则直接执行 [fn]。
 */
internal fun JsonObject?.invokeOrPopup(fn: () -> Unit) {
    if (this == null || !containsKey("ty")) {
        fn()
    } else {
        sendEvent(ResultCodes.toyoPopup, Pair(this, fn))
    }
}
