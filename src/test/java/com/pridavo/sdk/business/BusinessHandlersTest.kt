package com.pridavo.sdk.business

import android.app.Activity
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pridavo.sdk.business.abtest.AbtestBusinessHandler
import com.pridavo.sdk.business.push.CustomerEventBusinessHandler
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK calls that reach their handlers through the bus, posted as Stardust_SDK posts them. */
@RunWith(RobolectricTestRunner::class)
class BusinessHandlersTest {
    @Before
    fun start() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).get())
        getBus().start(AbtestBusinessHandler(), CustomerEventBusinessHandler())
    }

    private fun <T> await(fn: () -> T?): T {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            fn()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun <R> request(code: EventCode, data: Any?): Pair<Int, R?> {
        var reply: Pair<Int, R?>? = null
        postEvent(code.ordinal, data) { ret: Int, _: String, d: R? -> reply = ret to d }
        return await { reply }
    }

    @Test
    fun abtestConfigAnswersTheRemoteValuesAndReadsThemAgainUntilStopped() {
        val file = File.createTempFile("remote", ".json").apply { writeText("""{"group":"a"}""") }
        System.setProperty("firebase.remoteconfig", file.path)
        assertEquals(1 to mapOf("group" to "a"), request<Map<String, String>>(EventCode.AbtestConfig, false to 2))

        file.writeText("""{"group":"b"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("b", await { FirebaseRemoteConfig.getInstance().getString("group").takeIf { it == "b" } })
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
        val logged = await { FirebaseAnalytics.getInstance(AdContext.activity!!).events.lastOrNull { it.getString("name") == "af_x" } }
        assertEquals(3L, logged.getLong("level"))
        assertEquals("sword", logged.getString("item"))
    }
}
