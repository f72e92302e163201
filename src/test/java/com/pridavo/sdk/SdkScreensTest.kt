/*
 * Drives screens the SDK opens itself from a running AppActivity backed by the ServerRule server:
 * the account center in its own host activity, social share, the store-guide rating flow, in-app
 * review and the toyo offer popup. Each test steps the main looper and sleeps in await until a
 * dialog, started intent, bridge reply or server event appears. AdContext.activity is set to the
 * game activity before each test and again after init.
 */
package com.pridavo.sdk

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import com.cocos.game.AppActivity
import com.cocos.lib.JsbBridge
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.ResultCodes
import com.pridavo.sdk.business.init.RemoteConfig
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.sendEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import org.robolectric.shadows.ShadowLog
import sdkserver.ServerRule
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The SDK's own screens reached through its API: account center, social share, in-app review. */
@RunWith(RobolectricTestRunner::class)
class SdkScreensTest {
    @get:Rule
    val rule = ServerRule()
    /**
     * Kept as a field so the rating test can pause and resume the same activity.
     */
    private val controller = Robolectric.buildActivity(AppActivity::class.java)
    private lateinit var game: AppActivity

    @Before
    fun start() {
        game = controller.setup().get()
        AdContext.activity = game
    }

    /**
     * Polls up to 750 times, advancing the looper 50 ms and sleeping 20 ms per round (about 15 s
     * of wall time), and returns the first non-null value.
     */
    private fun <T> await(fn: () -> T?): T {
        for (i in 0 until 750) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            fn()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    // Init answered (the SDK's init runs once a process; the start-up test runs it)
    private fun inited() {
        sendEvent(EventCode.Init.ordinal)
        // takeIf turns false into null, so await keeps polling until the bus marks Init ready.
        await { getBus().isEventReady(EventCode.Init.ordinal).takeIf { it } }
        AdContext.activity = game
        // nextStartedActivity removes what it returns, so this drains intents started during init;
        // later started() calls then see only new ones.
        while (started() != null) continue
    }

    private fun id(name: String) = game.resources.getIdentifier(name, "id", game.packageName)
    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun <T : View> View.view(name: String): T = findViewById<T>(id(name))!!

    @Test
    fun accountCenterOpensInItsHostActivityAndCloses() {
        Stardust_SDK.showAccountCenter()
        val intent = await { started() }
        assertEquals(Stardust_ReceiverActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities without launching them, so the test builds the
        // host from the captured intent and checks that the host became AdContext.activity.
        val host = Robolectric.buildActivity(Stardust_ReceiverActivity::class.java, intent).setup()
        val root = host.get().window.decorView
        assertSame(host.get(), AdContext.activity)
        assertEquals(View.GONE, root.view<View>("rel_account_get_transfer").visibility)

        root.view<View>("rel_account_account_del").performClick()
        val tip = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        tip.window!!.decorView.view<View>("btn_del_cancel").performClick()
        assertFalse(tip.isShowing)

        root.view<View>("btn_account_close").performClick()
        assertTrue(host.get().isFinishing)
        host.pause().stop().destroy()
        assertSame(game, AdContext.activity)
    }

    @Test
    fun socialShareGoesToFacebookOrTheShareSheet() {
        inited()
        val codes = mutableListOf<Int>()
        Stardust_SDK.socialShare(Stardust_SocialShareOptions("fb", url = "http://127.0.0.1/game")) { ret, _, _ -> codes += ret }
        // A fb share shows an alert titled Facebook; its positive button ends the call, with code
        // 1 as the final code list shows.
        val share = await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals("Facebook", shadowOf(share).title)
        share.getButton(Dialog.BUTTON_POSITIVE).performClick()
        await { codes.takeIf { it.size == 1 } }

        // Sharing to line answers code 1 and starts a chooser whose inner send intent carries the
        // URL as its text.
        Stardust_SDK.socialShare(Stardust_SocialShareOptions("line", url = "http://127.0.0.1/game")) { ret, _, _ -> codes += ret }
        await { codes.takeIf { it.size == 2 } }
        val sheet = started()
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        assertEquals("http://127.0.0.1/game", sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A messenger share without a URL answers code 0, and the server must still log a js_share
        // event naming messenger.
        Stardust_SDK.socialShare(Stardust_SocialShareOptions("messenger")) { ret, _, _ -> codes += ret }
        await { codes.takeIf { it.size == 3 } }
        assertEquals(listOf(1, 1, 0), codes)
        await { rule.server.events().firstOrNull { it.toString().contains("js_share") && it.toString().contains("messenger") } }
    }

    @Test
    fun appRatingShowsTheStoreGuideAndAnswersTheScript() {
        // Server-side config returned by the remote fetch, turning the review popup on with a
        // custom text.
        rule.server.config.put("review_popup", "1").put("review_popup_text", "Enjoying the game?")
        inited()
        RemoteConfig.fetchConfigs {}
        await { RemoteConfig.getConfig("review_popup").takeIf { it == "1" } }
        sendEvent(EventCode.Login.ordinal, 1)
        JsbBridge.sent.clear()
        // Waits for the newest app_rating_result payload, then clears the log so the next call
        // cannot read a stale reply.
        val rating = { await { JsbBridge.sent.lastOrNull { it[0] == "app_rating_result" }?.get(1) }.also { JsbBridge.sent.clear() } }

        JsbBridge.sendToNative("showAppRating", "")
        // The guide dialog is told apart from other dialogs by holding tv_store_guide1_text;
        // closing it answers code 1.
        val closed = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id("tv_store_guide1_text")) != null } }
        assertEquals("Enjoying the game?", closed.window!!.decorView.view<TextView>("tv_store_guide1_text").text.toString())
        closed.window!!.decorView.view<View>("btn_store_guide1_close").performClick()
        assertEquals("""{"code":1}""", rating())

        JsbBridge.sendToNative("showAppRating", "")
        val guide = await { ShadowDialog.getLatestDialog()?.takeIf { it !== closed && it.isShowing } }
        guide.window!!.decorView.view<View>("btn_store_guide1_copy").performClick()
        assertEquals("com.android.vending", started().`package`)
        Thread.sleep(5100) // back from the store after the 5 s the guide asks for
        // Pausing and resuming the game activity after the wait brings up the thanks dialog and
        // the code 0 answer.
        controller.pause().resume()
        val thanks = await { ShadowDialog.getLatestDialog()?.takeIf { it !== guide && it.isShowing } }
        thanks.dismiss()
        assertEquals("""{"code":0}""", rating())
    }

    @Test
    fun requestReviewRunsTheReviewFlowOrOpensTheStoreListing() {
        inited()
        Stardust_SDK.requestReview()
        // With no review_shop setting, requestReview ends in a logged warning and starts no
        // activity.
        await { ShadowLog.getLogs().firstOrNull { it.type == Log.WARN && it.msg.contains("requestReview callback") } }
        assertNull(started())

        val file = File.createTempFile("remote", ".json").apply { writeText("""{"review_shop":"1"}""") }
        // Feeds review_shop 1 through the file named by the firebase.remoteconfig property. The
        // fetch, a looper idle and activate make the value live before the second request, which
        // opens the store listing for this package.
        System.setProperty("firebase.remoteconfig", file.path)
        FirebaseRemoteConfig.getInstance().fetch()
        shadowOf(Looper.getMainLooper()).idle()
        FirebaseRemoteConfig.getInstance().activate()
        Stardust_SDK.requestReview()
        val store = await { started() }
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=${game.packageName}", store.dataString)
    }

    @Test
    fun toyoFromTheRemoteSettingOffersThePageOrTheStore() {
        rule.server.config.put("toyo", "/toyo.png")
        inited()
        // Uses the server's key as the app key; the order below is encoded with the same key.
        ApiUrls.config.appKey.value = rule.server.key
        RemoteConfig.fetchConfigs {}
        await { RemoteConfig.getConfig("toyo").takeIf { it.isNotEmpty() } }
        // an order's reply: the payment page, DES-encoded under the app key, opened outside ("o" 1)
        val des = Cipher.getInstance("DES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(rule.server.key.toByteArray().copyOf(8), "DES")) }
        // The DES key is the server key's bytes, cut or zero-padded to 8 by copyOf. The pay URL is
        // encrypted in ECB mode and Base64-encoded into the ty field.
        val order = JsonObject(mapOf("ty" to JsonPrimitive(Base64.getEncoder().encodeToString(des.doFinal("http://127.0.0.1/pay".toByteArray()))), "o" to JsonPrimitive("1")))
        var store = 0
        for (button in listOf("btn_toyo_btn1", "btn_toyo_btn2")) {
            sendEvent(ResultCodes.toyoPopup, Pair(order) { store += 1 })
            val toyo = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(id(button)) != null } }
            // The popup's main layout is sized from the screen width: on a 1080-pixel-wide screen
            // its height must be 864.
            assertEquals((game.resources.displayMetrics.widthPixels * 0.8).toInt(), toyo.window!!.decorView.view<View>("rel_toyo_layout").layoutParams.height)
            toyo.window!!.decorView.view<View>(button).performClick()
            assertFalse(toyo.isShowing)
        }
        // Across both clicks, one button opens the pay URL and the other runs the store callback
        // exactly once.
        assertEquals("http://127.0.0.1/pay", await { started() }.dataString)
        assertEquals(1, store)
    }
}
