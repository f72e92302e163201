/*
 * Starts four business handlers on the event bus and drives them by posting EventCode events with
 * data and a reply callback. Requests go to the ServerRule server over http. The leaderboard and
 * transfer tests first log in a guest device so later requests carry its session key. The abtest
 * test feeds Firebase Remote Config from a temp JSON file named by a system property.
 */
package com.pridavo.sdk.business

import android.app.Activity
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.Stardust_DataLbQuery
import com.pridavo.sdk.Stardust_LbQueryInitOptions
import com.pridavo.sdk.Stardust_LbUserUpdateOptions
import com.pridavo.sdk.business.abtest.AbtestBusinessHandler
import com.pridavo.sdk.business.leaderboard.LeaderboardBusinessHandler
import com.pridavo.sdk.business.login1.TransferBusinessHandler
import com.pridavo.sdk.business.push.CustomerEventBusinessHandler
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.HttpDefaults
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import java.io.File
import java.time.Duration
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdkserver.ServerRule

/** The SDK calls that reach their handlers through the bus, posted as Stardust_SDK posts them. */
@RunWith(RobolectricTestRunner::class)
class BusinessHandlersTest {
    @get:Rule
    val rule = ServerRule()

    @Before
    fun start() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).get())
        HttpDefaults.httpScheme = "http"
        ApiUrls.apiDomain.value = "127.0.0.1:${rule.server.port()}"
        getBus().start(AbtestBusinessHandler(), CustomerEventBusinessHandler(), LeaderboardBusinessHandler(), TransferBusinessHandler())
    }

    /** A guest login of the device at the server; the session's key is what the login leaves for the requests. */
    private fun login(did: String) {
        val req = Request.Builder().url(ApiUrls.buildUrl("/sdk/user1/login")).post(FormBody.Builder().add("type", "guest").add("did", did).build()).build()
        // The reply's content.token becomes the account key, and the Login event with 1 marks the
        // user logged in for the handlers.
        val reply = JSONObject(OkHttpClient().newCall(req).execute().body!!.string())
        ApiUrls.userInfo.setAccountKey(reply.getJSONObject("content").getString("token"))
        sendEvent(EventCode.Login.ordinal, 1)
    }

    private fun <T> await(fn: () -> T?): T {
        // Up to 1500 rounds of a looper idle and a 10 ms sleep, about 15 s, before failing.
        for (i in 0 until 1500) {
            shadowOf(Looper.getMainLooper()).idle()
            fn()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Posts the event with a callback that keeps the reply code and data, then polls until the
     * callback has run.
     */
    private fun <R> request(code: EventCode, data: Any?): Pair<Int, R?> {
        var reply: Pair<Int, R?>? = null
        postEvent(code.ordinal, data) { ret: Int, _: String, d: R? -> reply = ret to d }
        return await { reply }
    }

    @Test
    fun abtestConfigAnswersTheRemoteValuesAndReadsThemAgainUntilStopped() {
        val file = File.createTempFile("remote", ".json").apply { writeText("""{"group":"a"}""") }
        System.setProperty("firebase.remoteconfig", file.path)
        // The reply is code 1 with the remote values as a map; the event data is the pair false
        // and 2.
        assertEquals(1 to mapOf("group" to "a"), request<Map<String, String>>(EventCode.AbtestConfig, false to 2))

        file.writeText("""{"group":"b"}""")
        // Two seconds of looper time after the file is rewritten let the handler's repeated reads
        // pick up group b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("b", await { FirebaseRemoteConfig.getInstance().getString("group").takeIf { it == "b" } })
        // After AbtestConfigStop, four more seconds must leave the value at b even though the file
        // now says c.
        sendEvent(EventCode.AbtestConfigStop.ordinal)
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        file.writeText("""{"group":"c"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("b", FirebaseRemoteConfig.getInstance().getString("group"))
    }

    @Test
    fun customerEventReachesAnalytics() {
        sendEvent(EventCode.CustomerEvent.ordinal, "af_x" to mapOf("level" to 3, "item" to "sword"))
        val logged = await { FirebaseAnalytics.getInstance(AdContext.activity!!).events.lastOrNull { it.getString("firebase_event") == "af_x" } }
        // The Int level arrives in the logged bundle as a Long.
        assertEquals(3L, logged.getLong("level"))
        assertEquals("sword", logged.getString("item"))
    }

    @Test
    fun leaderboardAnswersTheScoresRanked() {
        val global = Stardust_LbQueryInitOptions.Type.global
        login("device-a")
        sendEvent(EventCode.LeaderboardScore.ordinal, 5)
        assertEquals(1, request<Any?>(EventCode.LeaderboardUserUpdate, Stardust_LbUserUpdateOptions("ann")).first)
        // Waits until device-a's score is listed before the second login replaces the session.
        await { request<List<Stardust_DataLbQuery>>(EventCode.LeaderboardQuery, global to false).second?.takeIf { it.size == 1 } }
        login("device-b")
        sendEvent(EventCode.LeaderboardScore.ordinal, 9)

        val board = await { request<List<Stardust_DataLbQuery>>(EventCode.LeaderboardQuery, global to false).second?.takeIf { it.size == 2 } }
        // By default the board is ranked highest first, and device-b, never given a name, shows an
        // empty one. Passing true as the pair's second item ranks lowest first.
        assertEquals(listOf(9 to "", 5 to "ann"), board.map { it.score to it.name })
        val up = request<List<Stardust_DataLbQuery>>(EventCode.LeaderboardQuery, global to true).second!!
        assertEquals(listOf(5, 9), up.map { it.score })
    }

    @Test
    fun transferSavedDataLoadsBack() {
        login("device-t")
        // Data saved under one session loads back unchanged under the same session.
        assertEquals(1, request<Any?>(EventCode.TransferSave, "data").first)
        assertEquals(1 to "data", request<String>(EventCode.TransferLoad, null))
    }
}
