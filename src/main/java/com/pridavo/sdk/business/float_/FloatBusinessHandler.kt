package com.pridavo.sdk.business.float_

import com.pridavo.sdk.DefaultServices.getDefaultService
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.event.AbstractHandler
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.EventSource
import com.pridavo.sdk.common.event.ReceiverHandler

/**
 * Opens the account center on ShowAccountCenter: the game's own account screen when its business
 * service has one, else the float bind dialog for the login types the app offers.
 */
class FloatBusinessHandler : EventSource {
    private fun showAccountCenter(code: Int, data: Any?, context: EventHandlerContext) {
        if (getDefaultService().showAccountCenter()) {
            return
        }
        FloatBindDialog().showBindDialog(ApiUrls.config.getLoginTypes().mapNotNull { LoginType.parse(it) })
    }

    override val handlers: List<AbstractHandler<*, *>>
        get() = listOf(ReceiverHandler<Any?>(EventCode.ShowAccountCenter.ordinal, this::showAccountCenter))
}
