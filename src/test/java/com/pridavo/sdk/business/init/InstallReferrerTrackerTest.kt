/*
 * Checks that an install referrer carrying a gclid is reported. The tracker, fed fixed
 * ReferrerDetails, must post the gclid to /sdk/api/tracking and post the referrer with
 * msg=req_succ appended to /flowsdk/event. It must then set install_ref_sent. The install_ref_sent
 * key is removed first, so the run behaves as a first report.
 */
package com.pridavo.sdk.business.init

import android.app.Activity
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.pridavo.sdk.business.getStorage
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.storage.KeyValueStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdkserver.ServerRule

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTrackerTest {
    @get:Rule
    val rule = ServerRule()

    @Test
    fun gclidInstallIsTrackedThenReportedOnce() {
        AdContext.initWithActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        KeyValueStore.init()
        // A fresh install: nothing reported yet.
        KeyValueStore.getStorage().removeKey("install_ref_sent")
        // The shared details value is saved here and put back at the end, so later tests see it
        // unchanged.
        val organic = InstallReferrerClient.details
        InstallReferrerClient.details = ReferrerDetails("utm_source=ads&gclid=abc&x=1", 5, 0, 6)

        InstallReferrerTracker().connectAsync()
        val end = System.currentTimeMillis() + 10_000
        // Waits for two server events and the stored flag, idling the main looper so callbacks
        // posted there run.
        while ((rule.server.events().size < 2 || !KeyValueStore.getStorage().decodeBool("install_ref_sent")) &&
            System.currentTimeMillis() < end
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val got = rule.server.events().associateBy({ it.getString("path") }, { it.getJSONObject("data") })
        assertEquals("abc", got.getValue("/sdk/api/tracking").getString("gclid"))
        val install: JSONObject = got.getValue("/flowsdk/event")
        // The referrer string comes back with &msg=req_succ appended.
        assertEquals("utm_source=ads&gclid=abc&x=1&msg=req_succ", install.getString("r"))
        // c matches the second argument given to ReferrerDetails, which is 5.
        assertEquals(5, install.getInt("c"))
        assertTrue(KeyValueStore.getStorage().decodeBool("install_ref_sent"))
        InstallReferrerClient.details = organic
    }
}
