/*
 * Runs the SDK's account screens under Robolectric against the local test server that ServerRule
 * provides, and every test starts by logging in as a guest. The start hook gives the device a
 * fixed Android ID, binds the SDK to a fresh activity, sends the init event, clears any earlier
 * login and records each event name the SDK reports. The helpers find views by resource name, wait
 * for a showing dialog that holds a given view, and tap it while draining the main looper. The
 * tests then drive the account center, bind, delete, notice, logout-bind and customer-service
 * flows through their real dialogs and check events, linked types and loaded addresses.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import com.pridavo.sdk.DefaultServices.getDefaultService
import com.pridavo.sdk.ResultCallback
import com.pridavo.sdk.Stardust_DataLogin
import com.pridavo.sdk.Stardust_ReceiverActivity
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.float_.DeleteAccountDialog
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.business.float_.DeleteCallback
import com.pridavo.sdk.business.float_.FloatBindDialog
import com.pridavo.sdk.business.login1.LoginModule
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.sendEvent
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdkserver.ServerRule
import java.time.Duration

/** The screens of a logged-in account: account center, float bind and delete, logout bind, customer service and its dot. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * Supplies the local server whose notice, config and port the tests below read and change.
     */
    @get:Rule
    val rule = ServerRule()
    private lateinit var activity: Activity
    /**
     * The callback set in start fills this list in order, so tests can assert both the count and
     * the sequence, such as two "logout" entries after two flows.
     */
    private val events = mutableListOf<String?>()

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fixed Android ID makes each test's device the same.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-screens")
        AdContext.initWithActivity(activity)
        sendEvent(EventCode.Init.ordinal)
        // Logs out any session an earlier test left and resets login state, so login() starts from
        // a logged-out SDK.
        LoginModule.instance.logicHandler.logout(false) {}
        LoginModule.instance.resetLoginState()
        Stardust_SDK.activeSetCallback { e, _ -> events += e }
    }

    /**
     * Polls fn up to 1500 times, idling the main looper before each try and sleeping 10 ms after a
     * null, which caps the wait at roughly 15 s plus the work done. The first non-null value is
     * returned; if every try gives null, it throws an AssertionError.
     */
    private fun <T> await(fn: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            fn()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * getIdentifier answers 0 for an unknown name, and no view has that id, so a wrong name fails
     * at the lookup that follows.
     */
    private fun id(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
    private fun <V : View> Dialog.view(name: String): V = findViewById<V>(id(name))!!
    /**
     * Looks only at the latest dialog, so an older dialog that is still showing and holds the view
     * is not found.
     */
    private fun dialogWith(name: String) = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id(name)) != null } }
    /**
     * Idles the main looper after the click so the work the click posted has run before the next
     * step.
     */
    private fun tap(name: String) = dialogWith(name).view<View>(name).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Opens the SDK login, ticks the login dialog's checkbox before pressing the guest button, and
     * returns the user the callback delivers.
     */
    private fun login(): Stardust_DataLogin {
        var user: Stardust_DataLogin? = null
        Stardust_SDK.login(ResultCallback<String, Stardust_DataLogin> { _, _, data -> user = data })
        dialogWith("cb_yingxiongmaoxiantuan_login_dialog_checkbox").view<CheckBox>("cb_yingxiongmaoxiantuan_login_dialog_checkbox").isChecked = true
        tap("btn_yingxiongmaoxiantuan_login_guest")
        return await { user }
    }

    // The account center's host activity; run, until it finishes, through its rows
    private fun accountCenter(vararg taps: String) {
        Stardust_SDK.showAccountCenter()
        // The account center is an activity, not a dialog, so the intent is read from the
        // application's list of started activities and the activity is built from it by hand.
        val intent = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        val host = Robolectric.buildActivity(Stardust_ReceiverActivity::class.java, intent).setup()
        // The first name is a row inside the host activity and is clicked there directly; the
        // other names are buttons in dialogs and go through tap.
        host.get().findViewById<View>(id(taps[0]))!!.performClick()
        for (name in taps.drop(1)) tap(name)
        await { host.get().isFinishing.takeIf { it } }
        // Takes the host through the rest of its lifecycle so it does not stay alive into the
        // test's next steps.
        host.pause().stop().destroy()
    }

    @Test
    fun accountCenterDeletesTheAccountOrLogsOut() {
        val first = login()
        // Deleting the account reports one logout, and the next guest login returns a different
        // user id than the deleted one.
        accountCenter("rel_account_account_del", "btn_del_ok")
        assertEquals(listOf("logout"), events)

        assertNotEquals(first.userId, login().userId)
        accountCenter("rel_account_logout", "btn_continue_account")
        assertEquals(listOf("logout", "logout"), events)
    }

    @Test
    fun floatBindLinksAndUnlinksAndDeleteClosesBoth() {
        login()
        // Lists fb and gg; the gg row is checked for visibility to show that each listed type gets
        // its own row.
        FloatBindDialog().showBindDialog(listOf(LoginType.fb, LoginType.gg))
        val bind = dialogWith("btn_float_bind_item_fb_btn")
        val fb = bind.view<Button>("btn_float_bind_item_fb_btn")
        assertEquals(View.VISIBLE, bind.view<View>("rel_float_bind_item_gg").visibility)
        assertEquals("Bind", fb.text.toString())
        // Each click toggles the link, and the text moves from Bind to Bound and back; the test
        // waits for each change because the result arrives later.
        fb.performClick()
        await { fb.text.toString().takeIf { it == "Bound" } }
        assertEquals(listOf("fb"), Stardust_SDK.getLinkedList())
        fb.performClick()
        await { fb.text.toString().takeIf { it == "Bind" } }

        var deleted = false
        // The delete dialog is handed the bind dialog, and confirming closes that dialog as well,
        // calls onDeleted and reports one logout.
        DeleteAccountDialog().showDeleteAccountDialog(bind, object : DeleteCallback {
            override fun onDeleted() { deleted = true }
        })
        tap("btn_float_del_ac_confirm")
        await { deleted.takeIf { it } }
        assertFalse(bind.isShowing)
        assertEquals(listOf("logout"), events)
    }

    @Test
    fun forcedServerNoticeOpensAfterLoginAndTheServerOpeningOnAChinaSimOnly() {
        // With is_force_notice set to 1, the notice hides its OK button, and the title and the
        // tag-stripped content come from the server's notice.
        rule.server.notice.put("notice", "<b>Maintenance</b> at 10:00").put("notice_title", "Closed").put("is_force_notice", 1)
        val opening = """{"title":"Soon","text":"S2","leftBtn":"a","rightBtn":"b","leftBtnUrl":"http://127.0.0.1/a","rightBtnUrl":"http://127.0.0.1/b","timediff":5}"""
        rule.server.config.put("server_opening", opening)
        login()
        // Searches all shown dialogs from the newest end instead of only the latest, because the
        // opening dialog may appear on top of the notice.
        val shown = { name: String -> await { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id(name)) != null } } }
        val notice = shown("tv_stardust_notice_content")
        assertEquals("Closed", notice.view<android.widget.TextView>("tv_stardust_notice_title").text.toString())
        assertEquals("Maintenance at 10:00", notice.view<android.widget.TextView>("tv_stardust_notice_content").text.toString())
        assertEquals(View.GONE, notice.view<View>("btn_stardust_notice_ok").visibility)
        // no China SIM: no "Soon"; logged in again with one (the detector keeps its first answer): "Later"
        await { RemoteConfig.getConfig("server_opening").takeIf { "Soon" in it } }
        rule.server.config.put("server_opening", opening.replace("Soon", "Later"))
        // Opens the detector's private cached flag by reflection so the test can set the China-SIM
        // answer directly.
        val sim = Class.forName("com.pridavo.sdk.business.login1.SimRegionDetector").getDeclaredField("cachedCnFlag").apply { isAccessible = true }
        LoginModule.instance.logicHandler.logout(false) {}
        LoginModule.instance.resetLoginState()
        sim.set(null, 1)
        val title = { d: Dialog -> d.findViewById<android.widget.TextView>(id("tv_server_opening_title"))?.text?.toString() }
        try {
            login()
            await { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && title(it) == "Later" } }
        } finally {
            // Clears the flag in finally so later tests detect the SIM again, even if this test
            // fails.
            sim.set(null, null)
        }
        assertFalse(ShadowDialog.getShownDialogs().any { title(it) == "Soon" })
    }

    @Test
    fun logoutBindLinksTheChosenAccount() {
        login()
        val answers = mutableListOf<Boolean>()
        // The callback receives true once the account chosen in the dialog is linked; tapping the
        // gg button links gg.
        getDefaultService().showLogoutBindDialog { answers += it }
        tap("btn_bind_account_gg")
        await { answers.takeIf { it.isNotEmpty() } }
        assertEquals(listOf(true), answers)
        assertEquals(listOf("gg"), Stardust_SDK.getLinkedList())
    }

    @Test
    fun customerServiceOpensThePageAndTheDotShowsAReply() {
        val user = login()
        // Waits for the SDK to count as logged in before pushing role data and asking for the dot.
        await { ApiUrls.isLoggedIn().takeIf { it } }
        // These values appear in the page address checked below as role_id=r1, role_name=Hero^7
        // and role_rank=12.
        Stardust_SDK.pushRoleData("r1", "Hero", "7", "12")
        val dots = mutableListOf<Int>()
        // Collects the ret value of each dot answer; the first answer comes from this call.
        Stardust_SDK.getCustomerServiceDot(ResultCallback<String, Any?> { ret, _, _ -> dots += ret })
        await { dots.takeIf { it.isNotEmpty() } }
        // Posts a reply addressed to this user straight to the server, outside the SDK.
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${rule.server.port()}/cs/reply")
            .post(FormBody.Builder().add("to", user.userId).add("text", "Hello").build()).build()).execute().close()
        // Moves the main looper's clock forward 600 s so any timed dot refresh comes due without
        // real waiting; the dots are then 0 before the reply and 1 after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600))
        await { dots.takeIf { it.size == 2 } }
        assertEquals(listOf(0, 1), dots)

        Stardust_SDK.showCustomerService()
        val page = dialogWith("wb_customer_service_view")
        val web = page.view<WebView>("wb_customer_service_view")
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("http://127.0.0.1:${rule.server.port()}/cs?v=1&app_id="))
        assertTrue(url, url.endsWith("&role_id=r1&user_id=${android.net.Uri.encode(user.userId)}&role_name=Hero^7&role_rank=12"))
        // A hand-built main-frame request for the page's close address; the client must claim it
        // by returning true and dismiss the dialog.
        val close = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("f23ed13e://pclose")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, close))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(page.isShowing)
    }
}
