/*
 * Implements AccountBridge for one game. Most hooks open a game-specific dialog or activity and
 * return true, while the login-state and support queries return fixed values and requestInfo
 * always answers null. The charge popup path reads the "toyo" remote config, decrypts it, loads
 * the image and hands the bitmap to ToyoDialog. Each failing step calls
 * SdkHelper.dismissDialogAsync and posts a Charge failure event. Login type selection may first go
 * through TipsDialog, whose confirm writes the flag read in selectLoginTypes.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.graphics.Bitmap
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.business.AccountBridge
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.business.login1.TransferHelper
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.logger.GlobalLogger
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.StringCipher
import com.pridavo.sdk.helper.ImageLoader
import kotlin.text.decodeToString

/**
 * As an object it is a single shared instance, so krGame and storeGuideDialog are shared by every
 * caller.
 */
object YingxiongmaoxiantuanBusiness : AccountBridge {
    /**
     * A null bitmap means the image load failed. It closes the charge as failed, the same as the
     * config errors in showToyoPopup.
     */
    private fun onToyoBitmap(fn: (Int) -> Unit, it: Bitmap?) {
        if (it == null) {
            SdkHelper.dismissDialogAsync()
            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionFail.ordinal, null)
            return
        }
        ToyoDialog().show(it, fn)
    }

    /**
     * Only a true result opens the login dialog. On false, fn is never called and TipsDialog stays
     * open, so the user can tick the boxes and confirm again.
     */
    private fun runIfConfirmed(types: List<LoginType>, fn: (LoginType, Boolean) -> Unit, confirmed: Boolean) {
        if (confirmed) {
            LoginDialog(types, fn).showLoginDialog()
        }
    }

    /**
     * Read from RemoteConfig on first access and cached for the object's lifetime, so
     * selectLoginTypes does not see later config changes.
     */
    val krGame: String by lazy { RemoteConfig.getConfig("kr_game") }
    /**
     * One StoreGuideDialog instance is reused for every showStoreGuidePopup call.
     */
    val storeGuideDialog = StoreGuideDialog()
    override fun requestInfo(fn: (phone: TransferHelper.CheckData?) -> Unit) {
        fn(null)
    }

    override fun showAccountCenter(): Boolean {
        Stardust_ReceiverActivity.startInternalActivity(AccountSettingsActivity::class.java)
        return true
    }

    /**
     * Shows StoreGuideThanksDialog as a side effect and always returns true.
     */
    override fun showStoreGuide(): Boolean {
        StoreGuideThanksDialog().show()
        return true
    }

    override fun supportsLoginUi(): Boolean {
        return false
    }
    /**
     * Ignores the config map.
     */
    override fun applyConfig(map: Map<String, String>) {

    }

    override fun showAccountConfirm(account: Pair<String, String>): Boolean {
        AccountConfirmDialog().show(account)
        return true
    }

    override fun showLogoutDialog(fn: (Int) -> Unit): Boolean {
        LogoutDialog().showLogoutDialog(fn)
        return true
    }

    override fun showAccountLogin(fn: (Pair<String?, String?>, Boolean, (Boolean) -> Unit) -> Unit): Boolean {
        AccountLoginDialog().show(fn)
        return true
    }

    override fun openCustomerService(): Boolean {
        CustomerService().openCustomerService()
        return true
    }

    override fun isEnabled(): Boolean {
        return false
    }

    override fun getSession(): Any? {
        return null
    }

    override fun showLogoutBindDialog(fn: (Boolean) -> Unit): Boolean {
        LogoutBindDialog().show(fn)
        return true
    }

    override fun openUrl(forced: Boolean, url: String, action: Any?): Boolean {
        NoticeDialog(null, "", forced).withAction(url, action).show()
        return true
    }

    override fun showStoreGuidePopup(text: String, fn: (Boolean) -> Unit): Boolean {
        storeGuideDialog.showPopup(text, fn)
        return true
    }

    override fun showToyoPopup(fn: (Int) -> Unit): Boolean {
        var toyoBg = RemoteConfig.getConfig("toyo")
        GlobalLogger.info {
            "toyo=$toyoBg"
        }
        // On an empty config the charge is closed as failed and true is still returned, so callers
        // learn of the failure only through the posted event.
        if (toyoBg.isEmpty()) {
            SdkDiagnostics.reportException(Exception("toyo bg is empty"))
            SdkHelper.dismissDialogAsync()
            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionFail.ordinal, null)
            return true
        }

        // The configured value is stored encrypted
        toyoBg = StringCipher.decrypt(ApiUrls.config.signKey, toyoBg).decodeToString()

        GlobalLogger.info {
            "toyo=$toyoBg"
        }
        // A decrypted result of zero bytes fails the same way as a missing config.
        if (toyoBg.isEmpty()) {
            SdkDiagnostics.reportException(Exception("toyo bg is invalid"))
            SdkHelper.dismissDialogAsync()
            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionFail.ordinal, null)
            return true
        }

        // The callback may run after this method has already returned true; the load's success or
        // failure is settled in onToyoBitmap.
        ImageLoader.loadImage(toyoBg) {
            onToyoBitmap(fn, it)
        }
        return true
    }

    override fun isLoggedIn(): Boolean {
        return false
    }

    override fun handleJsonMessage(jsonStr: String): Boolean {
        OpeningDialogHelper().showFromJson(jsonStr)
        return true
    }

    override fun showNotice(title: String?, content: String, forced: Boolean): Boolean {
        NoticeDialog(title, content, forced).show()
        return true
    }

    override fun selectLoginTypes(types: List<LoginType>, fn: (LoginType, Boolean) -> Unit): Boolean {
        // The !! throws if the store instance is not available.
        val store = KeyValueStore.getInstance()!!
        // Consent is asked once, and only while the "kr_game" config is "1"
        if (!store.decodeBool("yingxiongmaoxiantuan_first_check_privacy") && krGame == "1") {
            TipsDialog().show({
                runIfConfirmed(types, fn, it)
            })
        } else {
            // When the flag is set, or kr_game is anything other than "1", the login dialog opens
            // directly.
            LoginDialog(types, fn).showLoginDialog()
        }
        return true
    }

    override fun supportsAccountLogin(): Boolean {
        return true
    }

}
