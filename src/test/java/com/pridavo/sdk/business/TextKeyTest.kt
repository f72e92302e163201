/*
 * Checks that TextKey entries resolve through ImageLoader.localize under Robolectric. Success must
 * give the literal "Success", AdNotSupport must share its text with ResultCode.ChargeNotSupport,
 * and no key may resolve to null.
 */
package com.pridavo.sdk.business

import android.app.Activity
import com.pridavo.sdk.helper.ImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextKeyTest {
    @Test
    fun eachKeyGivesItsString() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        assertEquals("Success", ImageLoader.localize(activity, TextKey.Success.key))
        assertEquals(ImageLoader.localize(activity, TextKey.AdNotSupport.key), ImageLoader.localize(activity, ResultCode.ChargeNotSupport.key))
        // The key's name is the assertion message, so a failure names the key that has no text.
        TextKey.values().forEach { assertNotNull(it.name, ImageLoader.localize(activity, it.key)) }
    }
}
