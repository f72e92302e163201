/*
 * Exposes the default AccountBridge, which is the shared YingxiongmaoxiantuanBusiness singleton.
 */
package com.pridavo.sdk;

import com.pridavo.sdk.business.AccountBridge;
import com.pridavo.sdk.business.yingxiongmaoxiantuan.YingxiongmaoxiantuanBusiness;

/*  设计定位：提供默认的业务服务入口 ——
*            返回默认的 AccountBridge 实例。
*/
public final class DefaultServices {
    public static final AccountBridge getDefaultService() {
        // The same instance is returned on every call.
        return YingxiongmaoxiantuanBusiness.INSTANCE;
    }
}
