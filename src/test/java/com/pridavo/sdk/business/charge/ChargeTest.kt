/*
 * Runs the charge jobs end to end under Robolectric. start logs a guest in over HTTP against the
 * ServerRule server, puts two products in the billing catalog, sends Init and Login synchronously
 * and waits for chargeMode 1. Each test then calls the SDK's charge API and watches the outcome
 * through toasts, through the server request log captured in requests, through started intents or
 * through callbacks. The last test drives ChargeNotifier directly to check the order in which
 * orders of the same and of different products are notified.
 */
package com.pridavo.sdk.business.charge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.pridavo.sdk.ResultCallback
import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.Stardust_DataChargeProduct
import com.pridavo.sdk.Stardust_SDK
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.ChargeWebPage
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.localized
import com.pridavo.sdk.business.login1.TokenInfo
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.requestEvent
import com.pridavo.sdk.common.event.sendEvent
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sdkserver.ServerRule

/** The charge jobs after a login, with the store's billing stand-in and the SDK server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChargeTest {
    @get:Rule
    val rule = ServerRule()
    /**
     * Collects every request line the server logs, so tests can search it for a POST path and its
     * body.
     */
    private val requests = ByteArrayOutputStream()
    private lateinit var activity: Activity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdContext.initWithActivity(activity)
        HttpDefaults.httpScheme = "http"
        ApiUrls.apiDomain.value = "127.0.0.1:${rule.server.port()}"
        rule.server.log = PrintStream(requests, true)
        // Prices are in micros, so 990_000 is 0.99 and 4_990_000 is 4.99. The order test expects
        // the 0.99 as its money field.
        BillingClient.catalog["gem1"] = ProductDetails("gem1", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990_000, "USD")
        BillingClient.catalog["gem2"] = ProductDetails("gem2", BillingClient.ProductType.INAPP, "Gem chest", "$4.99", 4_990_000, "USD")
        // the result texts as SdkInitHandler sets them
        SdkDiagnostics.setFallbackResolver { TextKey.entries.getOrNull(it)?.localized() }
        // Logs a guest in directly over OkHttp and stores the uid and token from content, so the
        // charge calls run as a logged-in user without the login dialogs.
        val req = Request.Builder().url(ApiUrls.buildUrl("/sdk/user1/login"))
            .post(FormBody.Builder().add("type", "guest").add("did", "charge-device").build()).build()
        val content = JSONObject(OkHttpClient().newCall(req).execute().body!!.string()).getJSONObject("content")
        ApiUrls.userInfo.applyRegInfo(content.getString("uid"), TokenInfo(0, false, false), content.getString("token"))
        // init and the login are done first, on this thread (from a pool thread, Login could slip
        // past the callback that waits for it); then the first SDK call starts the bus (mainSDKInit)
        sendEvent(EventCode.Init.ordinal, 1, true)
        sendEvent(EventCode.Login.ordinal, 1, true)
        // An empty callback is enough, because results are checked through toasts, the request log
        // and event replies.
        Stardust_SDK.chargeSetCallback { _, _, _ -> }
        // No test starts a charge before chargeMode reads 1.
        await { ApiUrls.chargeMode().takeIf { it == 1 } }
    }

    /**
     * Polls up to 1500 rounds, each idling the main looper and sleeping 10 ms (about 15 s plus
     * idle time), then fails.
     */
    private fun <T> await(fn: () -> T?): T {
        for (i in 0 until 1500) {
            shadowOf(Looper.getMainLooper()).idle()
            fn()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun productsComeWithTheStorePricesInTheAskedOrder() {
        var reply: Pair<Int, List<Stardust_DataChargeProduct>?>? = null
        // "none" is not in the catalog, so the reply drops it and keeps the asked order of the
        // rest: gem2 and then gem1.
        Stardust_SDK.chargeProducts(listOf("gem2", "none", "gem1"), ResultCallback { ret, _, data -> reply = ret to data })
        val (ret, products) = await { reply }
        assertEquals(1, ret)
        assertEquals(listOf("gem2" to "$4.99", "gem1" to "$0.99"), products!!.map { it.productId to it.price })
    }

    @Test
    fun chargeOrdersAtTheServerAndEndsUnpaid() {
        Stardust_SDK.charge(Stardust_ChargeOptions("gem1", ext = "e1", roleId = "r1"))
        // The unpaid ending is seen only as the ChargeTransactionCancel toast.
        val shown = await { ShadowToast.getTextOfLatestToast() }
        assertEquals(TextKey.ChargeTransactionCancel.localized(), shown)
        // The order is found in the server log by its request line. Its body must carry product_id
        // gem1 and money 0.99.
        val order = requests.toString().lines().first { it.startsWith("POST /sdk/api/request ") }
        assertTrue(order, order.contains("\"product_id\":\"gem1\"") && order.contains("\"money\":\"0.99\""))
    }

    @Test
    fun chargeOnAPaymentPageEndsWithWhatThePageSends() {
        // With payPage and the server's key set, the charge is expected to open
        // ChargeDialogFragment, tagged with the page URL plus an order_sn that starts with SO.
        rule.server.payPage = "http://127.0.0.1:${rule.server.port()}/pay"
        ApiUrls.config.appKey.value = rule.server.key
        Stardust_SDK.charge(Stardust_ChargeOptions("gem1", ext = "e2"))
        val page = await { activity.fragmentManager.fragments.firstOrNull() as? ChargeWebPage.ChargeDialogFragment }
        assertTrue(page.tag!!, page.tag!!.startsWith("http://127.0.0.1:${rule.server.port()}/pay?order_sn=SO"))
        val web = page.view!!.findViewById<WebView>(activity.resources.getIdentifier("ty_wv_main", "id", activity.packageName))
        // Feeds the page's WebViewClient a main-frame redirect whose query has ret=3. The test
        // expects this to end in the ChargeTransactionPending toast.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://ty/?ret=3")
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals(TextKey.ChargeTransactionPending.localized(), await { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun recoveryUnfinishedOrdersAndBonusFindNothingToDeliver() {
        // Recovery with nothing bought shows ChargeNotItemRestored. The unfinished list then
        // answers 1 with an empty list, and the bonus request answers 1 after a POST to
        // /sdk/api/bonus.
        Stardust_SDK.chargeRecovery()
        assertEquals(TextKey.ChargeNotItemRestored.localized(), await { ShadowToast.getTextOfLatestToast() })
        // The reply lambda's third parameter is the list, so unfinished pairs the code with it.
        var unfinished: Pair<Int, List<*>?>? = null
        postEvent(EventCode.ChargeUnfinish.ordinal, null) { ret: Int, _: String, list: List<*>? -> unfinished = ret to list }
        assertEquals(1 to emptyList<Any>(), await { unfinished })
        var bonus: Int? = null
        requestEvent(EventCode.ChargeBonus.ordinal) { ret: Int, _: String, _: Any? -> bonus = ret }
        assertEquals(1, await { bonus })
        assertTrue(requests.toString().contains("POST /sdk/api/bonus "))
    }

    @Test
    fun finishRecordsTheOrderAndSubscriptionsOpenTheStore() {
        // The wait ends only when a modNotify request line contains this order number.
        Stardust_SDK.chargeFinish("SO000000000000000000000000000001")
        await { requests.toString().lines().firstOrNull { it.startsWith("POST /sdk/api/modNotify ") && "SO000000000000000000000000000001" in it } }
        Stardust_SDK.manageSubscriptions("sub1")
        // manageSubscriptions must start an ACTION_VIEW intent whose data carries sku=sub1 and
        // this app's package name.
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!, intent.dataString!!.contains("sku=sub1&package=${activity.packageName}"))
    }

    @Test
    fun aChargeWhileTheStoreConnectsStartsOnceItIsReady() {
        // ChargeCan listeners are removed and chargeState is set to 2 before the charge, so only
        // the ChargeCan sent below, after the state is set to 1, can let the waiting charge run.
        getBus().unregisterEvents(EventCode.ChargeCan.ordinal)
        ApiUrls.chargeState.value = 2
        Stardust_SDK.charge(Stardust_ChargeOptions("gem1"))
        ApiUrls.chargeState.value = 1
        sendEvent(EventCode.ChargeCan.ordinal)
        assertEquals(TextKey.ChargeTransactionCancel.localized(), await { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun anOrderWaitingBehindAnotherIsNotifiedOnceWhenThatOneFinishes() {
        val sent = CopyOnWriteArrayList<String>()
        // The callback records order numbers, so the final list shows the order in which they were
        // notified.
        ApiUrls.chargeCallback.value = { _, _, data -> sent.add(data.orderSn) }
        // A new ChargeNotifier over a new ChargeManager, so this test does not share its queue
        // with earlier ones.
        val notifier = ChargeNotifier(ChargeManager())
        // Builds a transaction for an order number and product, applies a result with the given
        // version, and hands both to the notifier.
        val send = { sn: String, product: String, version: String ->
            val tran = SingleOrderTransaction(sn, product)
            val result = ChargeFilter.Result("n1", false, 2, null, sn, 1, null, true, version, null)
            tran.applyResult(result)
            notifier.dispatch(tran, result)
        }
        send("SP_a", "gem1", "1")
        // SP_a is notified at once because no other gem1 order is pending.
        await { sent.takeIf { it.size == 1 } }
        // b waits behind a; c, of another product, is notified at once, after b was queued
        send("SP_b", "gem1", "2")
        send("SP_c", "gem2", "1")
        await { sent.takeIf { it.size == 2 } }
        // Removing SP_a releases SP_b, the gem1 order queued behind it, which makes the third
        // entry.
        notifier.removeOrder("SP_a")
        await { sent.takeIf { it.size == 3 } }
        notifier.removeOrder("SP_b")
        // With SP_b removed no gem1 order is ahead of SP_d, so the list ends SP_a, SP_c, SP_b,
        // SP_d.
        send("SP_d", "gem1", "3")
        assertEquals(listOf("SP_a", "SP_c", "SP_b", "SP_d"), await { sent.takeIf { it.size == 4 } })
    }
}
