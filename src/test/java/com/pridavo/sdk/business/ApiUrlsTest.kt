/*
 * Checks how ApiUrls.buildUrl joins a host and a path, with the ServerRule server as the default
 * host, reached over http. It then sends one POST through BusinessApi.request and checks the
 * echoed data against the parameters the helper sent.
 */
package com.pridavo.sdk.business

import android.app.Activity
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class ApiUrlsTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun urlsAreBuiltOnTheConfiguredHost() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).get())
        val host = "127.0.0.1:${rule.server.port()}"
        assertEquals("http://$host/sdk/api/config/", ApiUrls.buildUrl("/sdk/api/config/"))
        assertEquals("http://$host/a", ApiUrls.buildUrl("", "/a"))
        assertEquals("http://127.0.0.2:81/a", ApiUrls.buildUrl("127.0.0.2:81", "/a"))
        assertEquals("http://127.0.0.2:81/pay/a", ApiUrls.buildUrl("http://127.0.0.2:81/pay", "/a"))

        // The business helper reaches the server there; the reply echoes the time it added.
        val done = CountDownLatch(1)
        var echo: List<String>? = null
        var sent: Map<String, Any?> = emptyMap()
        BusinessApi.request(HttpRequest("POST", ApiUrls.buildUrl("/sdk/user/info")), emptyMap(), 0) { error, result, params ->
            if (error == null) echo = BusinessApi.splitData(result!!.jsonBody!!.getObject("content")!!.getStringOrNull("data")!!)
            sent = params
            done.countDown()
        }
        // The await result is ignored; on a timeout echo stays null and the assertion fails.
        done.await(10, TimeUnit.SECONDS)
        assertEquals(listOf(sent["time"], "1"), echo)
    }
}
