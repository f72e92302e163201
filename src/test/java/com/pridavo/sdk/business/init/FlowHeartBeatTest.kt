/*
 * Runs a flow session against the server. It registers PushHeartBeatLifecycle before the activity
 * is set up, sends flow start with caller data and beats twice. It then pauses and stops the
 * activity, marks a new session and beats once more. events() polls for up to ten seconds for
 * three heartbeat1 events plus start and stop, grouped by event name, and returns an empty map on
 * timeout.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import com.pridavo.sdk.business.HeartbeatCounters
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.storage.KeyValueStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class FlowHeartBeatTest {
    @get:Rule
    val rule = ServerRule()

    private fun events(): Map<String, List<JSONObject>> {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val got = rule.server.events().groupBy({ it.getString("event") }, { it.getJSONObject("data") })
            if (got["heartbeat1"]?.size == 3 && "start" in got && "stop" in got) return got
            Thread.sleep(20)
        }
        return emptyMap()
    }

    @Test
    fun flowStartHeartbeatsAndStopReachTheServer() {
        val app = Robolectric.buildActivity(Activity::class.java)
        AdContext.initWithActivity(app.get())
        KeyValueStore.init()
        // Registered before setup so the lifecycle sees the activity start, and later its pause
        // and stop.
        PushHeartBeatLifecycle.register(app.get().application)
        app.setup()

        // First launch: f=1 with the caller's data; the first beat of a session has h_time 1.
        sendFlowStart(data = mutableMapOf("gp" to "0"))
        PushSession.heartBeat()
        PushSession.heartBeat()
        // Leaving the front reports stop; a new session starts its beats at h_time 1 again.
        app.pause().stop()
        PushSession.mark(true)
        PushSession.heartBeat()

        val got = events()
        assertEquals("1", got.getValue("start").single().getString("f"))
        assertEquals("0", got.getValue("start").single().getString("gp"))
        // Sorted because the beats of the two sessions give h_time 1 and 2, then 1 again, and may
        // reach the server in any order.
        assertEquals(listOf("1", "1", "2"), got.getValue("heartbeat1").map { it.getString("h_time") }.sorted())
        assertEquals(1, got.getValue("stop").size)
        // Three beats were sent across both sessions.
        assertEquals(3, HeartbeatCounters.instance.heartbeat)
    }
}
