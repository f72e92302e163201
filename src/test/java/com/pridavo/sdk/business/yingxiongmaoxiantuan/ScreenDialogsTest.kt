/*
 * Drives the SDK's standalone screens under Robolectric without a server. Each test opens screens
 * through their public entry points, reads their texts by resource name and clicks their buttons.
 * The start hook binds the SDK to a fresh activity. Dialogs are taken as ShadowDialog's latest
 * dialog, and started intents are read from the activity's shadow. Posted work runs by idling the
 * main looper, and timed screens move forward with idleFor instead of real waiting.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.pridavo.sdk.DefaultServices.getDefaultService
import com.pridavo.sdk.business.AppConfigLoader
import com.pridavo.sdk.business.PlayStoreHelper
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.float_.EmailDialog
import com.pridavo.sdk.business.float_.FaqDialog
import com.pridavo.sdk.business.login1.LoginType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.helper.dialog.ExitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The notice, update, server-opening, tips, toyo, logout, exit, email and FAQ screens: views, texts and buttons. */
@RunWith(RobolectricTestRunner::class)
class ScreenDialogsTest {
    private lateinit var activity: Activity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdContext.initWithActivity(activity)
    }

    /**
     * The !! fails at once when a resource name does not match any view in the dialog.
     */
    private fun <T : View> Dialog.view(name: String): T = findViewById<T>(activity.resources.getIdentifier(name, "id", activity.packageName))!!
    private fun Dialog.text(name: String) = view<TextView>(name).text.toString()
    /**
     * Reads expected texts from string resources by name, so the assertions follow the resource
     * values rather than fixed literals.
     */
    private fun string(name: String) = activity.getString(activity.resources.getIdentifier(name, "string", activity.packageName))
    /**
     * Only the most recently created dialog is returned, so each test checks the screen it has
     * just opened.
     */
    private fun latest() = ShadowDialog.getLatestDialog()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun noticeShowsItsTextAndOkCloses() {
        // The content is HTML, so the <b> tags are gone from the displayed text "Back at 10:00".
        AppConfigLoader.showDialog("Maintenance", "<b>Back</b> at 10:00", false)
        val notice = latest()
        assertEquals("Maintenance", notice.text("tv_stardust_notice_title"))
        assertEquals("Back at 10:00", notice.text("tv_stardust_notice_content"))
        notice.view<View>("btn_stardust_notice_ok").performClick()
        assertFalse(notice.isShowing)
        // the link of the parsed text stays a link
        val link = TextView(activity).apply { text = Html.fromHtml("<b>a</b> <a href=\"http://127.0.0.1/n\">n</a>", 0) }
        // Only the anchor becomes a ClickableSpan; the bold span is not one, so the count is 1.
        NoticeDialog(null, "", false).makeSpansClickable(activity, link)
        assertEquals(1, (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).size)
    }

    @Test
    fun updateOpensTheUrlAndStaysOpenUntilClosed() {
        PlayStoreHelper.openStoreAsync(false, "http://127.0.0.1/app")
        val update = latest()
        assertEquals(string("stardust_res_text_ui_update_title"), update.text("tv_stardust_notice_title"))
        assertEquals(string("stardust_res_text_ui_update_content"), update.text("tv_stardust_notice_content"))
        // OK starts an ACTION_VIEW intent for the given address and leaves the dialog showing;
        // only the close button below dismisses it.
        update.view<View>("btn_stardust_notice_ok").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/app", opened.dataString)
        assertTrue(update.isShowing)
        update.view<View>("btn_stardust_notice_close").performClick()
        assertFalse(update.isShowing)
    }

    @Test
    fun openingCountsDownOpensItsLinksAndCloses_incompleteJsonShowsNothing() {
        // With timediff 2, the seconds field shows "02", then "01" after one simulated second, and
        // the dialog has closed after one more second.
        SdkHelper.handleJsonAsync("""{"title":"Soon","text":"Server S2","leftBtn":"News","rightBtn":"Forum",
            "leftBtnUrl":"http://127.0.0.1/news","rightBtnUrl":"http://127.0.0.1/forum","timediff":2}""")
        idle()
        val opening = latest()
        assertEquals("Soon", opening.text("tv_server_opening_title"))
        assertEquals("Server S2", opening.text("tv_server_opening_content"))
        assertEquals("News", opening.text("btn_server_opening_1"))
        assertEquals("02", opening.text("tv_server_opening_s"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("01", opening.text("tv_server_opening_s"))
        // The right button opens rightBtnUrl, the forum address, and not the left button's news
        // address.
        opening.view<View>("btn_server_opening_2").performClick()
        assertEquals("http://127.0.0.1/forum", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(opening.isShowing)

        // This JSON has only a title, so no new dialog appears and the latest dialog is still the
        // closed opening dialog.
        SdkHelper.handleJsonAsync("""{"title":"Soon"}""")
        idle()
        assertTrue(latest() === opening)
    }

    @Test
    fun openingOutlastsItsActivityGoingAway() {
        // Binds the SDK to the given host, shows an opening dialog with that countdown and returns
        // the host so the call can continue its lifecycle.
        fun show(host: ActivityController<Activity>, timediff: Int) = host.also {
            AdContext.initWithActivity(it.get())
            SdkHelper.handleJsonAsync("""{"title":"Soon","text":"S2","leftBtn":"a","rightBtn":"b","leftBtnUrl":"u","rightBtnUrl":"u","timediff":$timediff}""")
            idle()
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        show(host, 0) // over already
        show(host, 2).recreate() // the one re-created closes: its countdown is not known
        idle()
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing })
        show(host, 2).pause().saveInstanceState(Bundle()).stop() // it ends while stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The host is destroyed while the countdown runs; the test passes as long as no step here
        // or in the 3 s that follow throws.
        show(Robolectric.buildActivity(Activity::class.java).setup(), 2).pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun loginDialogLinksOpenThePrivacyAndTermsAddresses() {
        // A login dialog that offers only guest; its two text links each start a view intent.
        LoginDialog(listOf(LoginType.guest)) { _, _ -> }.showLoginDialog()
        latest().view<View>("tv_yingxiongmaoxiantuan_privacy4").performClick()
        assertEquals("https://localhost/privacy", shadowOf(activity).nextStartedActivity.dataString)
        latest().view<View>("tv_yingxiongmaoxiantuan_privacy2").performClick()
        assertEquals("https://localhost/terms", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun tipsRefuseStartUntilBothRequiredBoxesAreTicked() {
        val answers = mutableListOf<Boolean>()
        TipsDialog().show { answers += it }
        idle()
        val tips = latest()
        // With no boxes ticked, start answers false, leaves the dialog open and shows a toast.
        tips.view<View>("btn_yingxiongmaoxiantuan_tips_star").performClick()
        idle()
        assertEquals(listOf(false), answers)
        assertTrue(tips.isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        // Check-all ticks every box, including the third one checked here, so the next start
        // answers true, closes the dialog and stores the first-check flag.
        tips.view<View>("btn_yingxiongmaoxiantuan_tips_check_all").performClick()
        assertTrue(tips.view<CheckBox>("cb_yingxiongmaoxiantuan_tips_dialog_checkbox3").isChecked)
        tips.view<View>("btn_yingxiongmaoxiantuan_tips_star").performClick()
        assertEquals(listOf(false, true), answers)
        assertFalse(tips.isShowing)
        assertTrue(KeyValueStore.getInstance().decodeBool("yingxiongmaoxiantuan_first_check_privacy"))
    }

    @Test
    fun logoutTipsAnswerBindContinueOrClose() {
        val answers = mutableListOf<Int>()
        // Each button gives its own answer in the order bind 0, continue 1 and close 2, and each
        // one dismisses the dialog.
        for (button in listOf("btn_bind_account", "btn_continue_account", "btn_close")) {
            getDefaultService().showLogoutDialog { answers += it }
            latest().view<View>(button).performClick()
            assertFalse(latest().isShowing)
        }
        assertEquals(listOf(0, 1, 2), answers)

        val bound = mutableListOf<Boolean>()
        getDefaultService().showLogoutBindDialog { bound += it }
        // Closing the bind variant without choosing an account answers false.
        latest().view<View>("btn_close").performClick()
        assertEquals(listOf(false), bound)
    }

    @Test
    fun exitAsksWithItsTextsAndCancelCloses() {
        ExitDialog().showExitDialog()
        // The exit screen is a platform AlertDialog, so its title and message are read from the
        // shadow and not from views.
        val exit = latest() as AlertDialog
        assertEquals(string("stardust_res_text_ui_exit_title"), shadowOf(exit).title)
        assertEquals(string("stardust_res_text_ui_exit_content"), shadowOf(exit).message)
        exit.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(exit.isShowing)
    }

    @Test
    fun emailCopiesTheAddressAndFaqLoadsItsPage() {
        EmailDialog().showEmailDialog("help@127.0.0.1")
        val email = latest()
        // Tapping the address copies it to the clipboard as the first item of the primary clip.
        email.view<View>("tv_float_email_text").performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("help@127.0.0.1", clipboard.primaryClip!!.getItemAt(0).text)
        email.view<View>("btn_float_email_close").performClick()
        assertFalse(email.isShowing)

        FaqDialog().showFaqDialog("http://127.0.0.1/faq")
        val faq = latest()
        assertEquals("http://127.0.0.1/faq", shadowOf(faq.view<android.webkit.WebView>("wv_float_faq_content")).lastLoadedUrl)
        faq.view<View>("btn_float_faq_close").performClick()
        assertFalse(faq.isShowing)
        // The FAQ page loads inside its own WebView, so no activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
