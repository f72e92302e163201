/*
 * Charge channel contract whose defaults report no support, no name and no parameters, and ignore
 * uid and state.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions

interface PlatformChannel {
  fun isSupported(): Boolean = false
  fun setUid(uid: String?) {}
  fun setState(state: Int) {}
  fun getChannelName(): String? = null
  fun queryParams(product: PlatformProduct?, options: Stardust_ChargeOptions): Map<String, String>? = null
}
