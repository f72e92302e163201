/*
 * Calls ConsentManager.requestConsentInfo twice after AdTestBus.start and expects 301 from the
 * first call and 201 from the second. Each await polls until the list has grown to the size
 * reached so far.
 */
package com.pridavo.sdk.business.ad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    @Test
    fun consentFormIsShownWhileRequiredThenConsentIsObtained() {
        AdTestBus.start()
        val codes = mutableListOf<Int>()
        ConsentManager.requestConsentInfo { codes += it }
        AdTestBus.await { codes.takeIf { it.isNotEmpty() } }
        ConsentManager.requestConsentInfo { codes += it }
        AdTestBus.await { codes.takeIf { it.size == 2 } }
        assertEquals(listOf(301, 201), codes)
    }
}
