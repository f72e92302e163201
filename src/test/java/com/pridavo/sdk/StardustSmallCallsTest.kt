/*
 * Runs two small SDK calls on a bare activity registered in AdContext. getTime1 must answer code 1
 * with a time above 1,600,000,000. A string stored with localSetString must read back from
 * localGetString after KeyValueStore.init.
 */
package com.pridavo.sdk

import android.app.Activity
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.storage.KeyValueStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class StardustSmallCallsTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun serverTimeAndLocalStrings() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        KeyValueStore.init()

        val replies = LinkedBlockingQueue<Pair<Int, Long?>>()
        Stardust_SDK.getTime1 { ret, _, time -> replies.add(ret to time) }
        // The queue hands the callback's result to the test thread; poll gives null after 10 s,
        // and the !! then fails the test.
        val (ret, time) = replies.poll(10, TimeUnit.SECONDS)!!
        assertEquals(1, ret)
        assertTrue(time!! > 1_600_000_000)

        Stardust_SDK.localSetString("k", "v")
        assertEquals("v", Stardust_SDK.localGetString("k"))
    }
}
