/*
 * Drives the login jobs through the SDK API and the login dialogs against the ServerRule server.
 * start builds an activity with a fixed ANDROID_ID, answers Init and logs out any user left by an
 * earlier test. answer() stores each callback's code and data in reply, and result() waits for
 * that value and clears it. The dialog helpers find views by resource name in the latest showing
 * dialog and wait for each view before clicking it or typing into it.
 */
package com.pridavo.sdk.business.login1

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.cocos.game.PlatformSDK
import com.cocos.lib.JsbBridge
import com.pridavo.sdk.ResultCallback
import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.sendEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sdkserver.ServerRule

/** The login jobs from the SDK API, through the login dialogs, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule
    val rule = ServerRule()
    private lateinit var activity: Activity
    /**
     * Holds the latest callback result. Null means no answer yet, which result() and the register
     * test rely on.
     */
    private var reply: Pair<Int, Any?>? = null
    /**
     * Generic so one factory serves every API's data type; each test casts the data itself.
     */
    private fun <T> answer() = ResultCallback<String, T> { ret, _, data -> reply = ret to data }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fixed device id, so all guest logins in a test come from one device.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        AdContext.initWithActivity(activity)
        // Init answered (the bus starts with the SDK's first use)
        sendEvent(EventCode.Init.ordinal)
        // nobody logged in from an earlier test
        LoginModule.instance.logicHandler.logout(false) {}
        LoginModule.instance.resetLoginState()
    }

    /**
     * Polls up to 1500 times, idling the main looper and sleeping 10 ms each round, and fails the
     * test if until never holds.
     */
    private fun idle(until: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        }
        fail("no answer")
    }

    private fun result(): Pair<Int, Any?> {
        idle { reply != null }
        // Clears reply after reading it, so the next call waits for a new answer instead of
        // returning the old one.
        return reply!!.also { reply = null }
    }

    /**
     * Returns null while no dialog is showing or the view is not in it. Ids are looked up by name
     * through getIdentifier.
     */
    private fun <V : View> view(name: String): V? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))

    private fun tap(name: String) {
        // Waits for the view first, because dialogs appear only after main-looper work. Idles
        // afterwards so the click's effects run.
        idle { view<View>(name) != null }
        view<View>(name)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(name: String, text: String) {
        idle { view<EditText>(name) != null }
        view<EditText>(name)!!.setText(text)
    }

    // The login dialog: the agreement ticked, then the type's button.
    private fun pick(type: String) {
        idle { view<CheckBox>("cb_yingxiongmaoxiantuan_login_dialog_checkbox") != null }
        view<CheckBox>("cb_yingxiongmaoxiantuan_login_dialog_checkbox")!!.isChecked = true
        tap("btn_yingxiongmaoxiantuan_login_$type")
    }

    /**
     * Starts a login, picks the type in the dialog and asserts code 1 before returning the login
     * data.
     */
    private fun login(type: String): Stardust_DataLogin {
        Stardust_SDK.login(answer())
        pick(type)
        val (code, data) = result()
        assertEquals(1, code)
        return data as Stardust_DataLogin
    }

    @Test
    fun guestLogin() {
        val user = login("guest")
        assertTrue(user.userId.startsWith("u:"))
        assertTrue(user.sessionId.isNotEmpty())
    }

    @Test
    fun tokenLoginResumesTheSavedAccount() {
        val user = login("guest")
        // as after a restart: the saved credential is all that is left
        (LoginModule.instance.logicHandler as LogicHandlerServer).session = null
        LoginModule.instance.resetLoginState()
        Stardust_SDK.customLoginToken(answer())
        val (code, data) = result()
        assertEquals(1 to user.userId, code to (data as Stardust_DataLogin).userId)
    }

    @Test
    fun accountRegisterThenLogin() {
        Stardust_SDK.login(answer())
        pick("account")
        type("ed_account_login_account", "player1")
        // Logging in with no password shows a toast and leaves reply null, so no callback fired.
        tap("btn_account_login_login_button")
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertNull(reply)
        tap("btn_account_login_reg_button")
        type("ed_account_reg_account", "player1")
        // letters and digits with no symbol
        type("ed_account_reg_pwd", "secret123")
        tap("btn_account_login_confirm_button")
        // secret123 fails the format check. secret#123 below adds a symbol and registers.
        assertEquals(AppConfigLoader.getLocalizedText(TextKey.LoginFailPasswordFormatError), ShadowToast.getTextOfLatestToast())
        type("ed_account_reg_pwd", "secret#123")
        tap("btn_account_login_confirm_button")
        val (code, data) = result()
        assertEquals(1, code)
        val user = data as Stardust_DataLogin
        assertEquals("player1", user.username)
        // an account with no linked platform is logged out through the logout tips
        Stardust_SDK.logout(answer())
        tap("btn_continue_account")
        assertEquals(1, result().first)
        Stardust_SDK.login(answer())
        pick("account")
        type("ed_account_login_account", "player1")
        type("ed_account_login_pwd", "secret#123")
        tap("btn_account_login_login_button")
        // Logging in again with the new password must give the same user id as the registration.
        assertEquals(1 to user.userId, result().let { it.first to (it.second as Stardust_DataLogin).userId })
    }

    @Test
    fun facebookLogin() {
        login("fb")
        // A platform login leaves that platform as the only linked entry.
        assertEquals(listOf("fb"), Stardust_SDK.getLinkedList())
    }

    @Test
    fun googleLogin() {
        login("gg")
        assertEquals(listOf("gg"), Stardust_SDK.getLinkedList())
    }

    @Test
    fun logout() {
        login("fb")
        Stardust_SDK.logout(answer())
        assertEquals(1, result().first)
        // After logout the linked list must be empty.
        assertEquals(emptyList<String>(), Stardust_SDK.getLinkedList())
    }

    @Test
    fun shellLogoutTellsTheScript() {
        login("guest")
        // sdkLogined(0) is called before JsbBridge.sent is cleared, so only messages sent after
        // logoutSDK are searched.
        PlatformSDK.sdkLogined(0)
        JsbBridge.sent.clear()
        PlatformSDK.logoutSDK()
        tap("btn_continue_account")
        // Passes once any message sent to the script has sdk_logout as its first element.
        idle { JsbBridge.sent.any { it[0] == "sdk_logout" } }
    }

    @Test
    fun switchAccount() {
        val guest = login("guest")
        // switchAccount gets an empty first argument. The login dialog then opens, and picking fb
        // must give a user id different from the guest's.
        Stardust_SDK.switchAccount("", answer())
        pick("fb")
        val (code, data) = result()
        assertEquals(1, code)
        assertNotEquals(guest.userId, (data as Stardust_DataLogin).userId)
    }

    @Test
    fun linkThenUnlink() {
        login("guest")
        Stardust_SDK.link("fb", answer())
        assertEquals(1, result().first)
        assertEquals(listOf("fb"), Stardust_SDK.getLinkedList())
        Stardust_SDK.unlink("fb", answer())
        assertEquals(1, result().first)
        assertEquals(emptyList<String>(), Stardust_SDK.getLinkedList())
    }

    @Test
    fun deleteAccount() {
        val first = login("guest")
        // Passing true as the first argument makes the later guest login expect a new user id,
        // unlike a plain logout.
        Stardust_SDK.logout(true, answer())
        assertEquals(1, result().first)
        // the server made a new account for the same device
        assertNotEquals(first.userId, login("guest").userId)
    }
}
