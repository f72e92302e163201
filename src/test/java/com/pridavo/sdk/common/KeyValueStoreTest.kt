package com.pridavo.sdk.common

import android.app.Activity
import com.pridavo.sdk.common.storage.KeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    @Test
    fun valueIsReadBackByANewInstanceOfTheSameStoreOnly() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        KeyValueStore("app").encodeString("level", "12")
        assertEquals("12", KeyValueStore("app").decodeString2("level"))
        assertNull(KeyValueStore("dft").decodeString2("level"))
    }
}
