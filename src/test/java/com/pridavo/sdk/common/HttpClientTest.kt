/*
 * Tests HttpClient's retry on a failing status against an in-process JDK HttpServer whose /time
 * handler answers the first hit with 500 and later hits with a fixed body. get sends one GET with
 * the given retry count and httpRetryCheckErrorStatus as the check, then blocks on a latch for up
 * to 10 s until the callback runs.
 */
package com.pridavo.sdk.common

import com.pridavo.sdk.common.http.HttpClient
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.httpRetryCheckErrorStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    /**
     * JUnit builds a new instance for each test, so the hit count and the server start fresh each
     * time.
     */
    private val hits = AtomicInteger()
    // the first request of each test fails with 500, the next ones get the body
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/time") { ex ->
            val body = "1700000000".toByteArray()
            // A length of -1 sends the 500 with no body.
            if (hits.incrementAndGet() == 1) ex.sendResponseHeaders(500, -1)
            else ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
            ex.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun get(retries: Int): Pair<HttpError?, String?> {
        val done = CountDownLatch(1)
        var answer: Pair<HttpError?, String?>? = null
        val url = "http://127.0.0.1:${server.address.port}/time"
        HttpClient.send(HttpRequest("GET", url, retries), { error, result ->
            answer = error to result?.payload?.toString()
            done.countDown()
        }, retryCheck = ::httpRetryCheckErrorStatus)
        done.await(10, TimeUnit.SECONDS)
        // The !! fails the test if no callback arrived within the 10 s wait.
        return answer!!
    }

    @Test
    fun failingStatusIsRetriedAndTheBodyReturned() {
        // With one retry, the first attempt gets 500 and the second gets the body, so the count
        // reaches 2 hits.
        val (error, body) = get(retries = 1)
        assertEquals(null, error)
        assertEquals("1700000000", body)
        assertEquals(2, hits.get())
    }

    @Test
    fun failingStatusWithoutRetriesEndsInCheckError() {
        val (error, _) = get(retries = 0)
        // With no retries, the single 500 ends the request, and the error names the status the
        // check rejected.
        assertEquals("[CHECK=500]HTTPStatusError", error.toString())
        assertEquals(1, hits.get())
    }
}
