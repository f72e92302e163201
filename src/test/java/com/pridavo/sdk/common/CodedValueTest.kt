/*
 * Checks that the SDK's encrypt and decrypt string extensions match the test server's own pair in
 * both directions: the server reads a value the SDK encoded, and the SDK reads a value the server
 * encoded.
 */
package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.common.util.decrypt
import com.pridavo.sdk.common.util.encrypt
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class CodedValueTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun codedValuesAreReadByTheServerAndItsRepliesByTheSdk() {
        AdContext.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("player@1", rule.server.decrypt("player@1".encrypt()))
        assertEquals("1700000000_^did", rule.server.encrypt("1700000000_^did").decrypt())
    }
}
