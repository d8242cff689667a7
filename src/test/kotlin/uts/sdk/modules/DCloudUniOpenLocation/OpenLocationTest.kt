/*
 * Calls the openLocation module by method index through callModule and checks the geo intent it
 * starts. Index 2 opens a location, and index 3 is rejected with UTSError. When no activity can
 * handle the intent, the call reports through fail and complete.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import android.content.Intent
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.options
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class OpenLocationTest {
    @Test
    fun startsGeoIntentAndReportsSuccess() {
        val activity = startApp().get()
        val success = ScriptFunction()
        val complete = ScriptFunction()
        // With scale 15, the URI gets z=15. The name goes in parentheses after the repeated
        // coordinates.
        callModule("_uni-openLocation", 2, options("latitude" to 39.9, "longitude" to 116.4, "scale" to 15, "name" to "Park", "success" to success.callback, "complete" to complete.callback))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geo:39.9,116.4?z=15&q=39.9,116.4(Park)", intent.dataString)
        assertEquals("openLocation:ok", (success.last as OpenLocationSuccess).errMsg)
        // complete receives the very same object as success.
        assertSame(success.last, complete.last)
        // Without a scale, the z parameter is left out, and the space in the name is encoded as
        // %20.
        callModule("_uni-openLocation", 2, options("latitude" to 51.4769, "longitude" to -0.0005, "name" to "Royal Observatory"))
        assertEquals("geo:51.4769,-0.0005?q=51.4769,-0.0005(Royal%20Observatory)", shadowOf(activity).nextStartedActivity.dataString)
        assertThrows(UTSError::class.java) { callModule("_uni-openLocation", 3, options()) }
    }

    @Test
    fun noMapAppFails() {
        val activity = startApp().get()
        // checkActivities(true) makes starting an unresolvable intent fail, which stands in for a
        // device with no map app. The module then reports 1505601.
        shadowOf(activity.application).checkActivities(true)
        val fail = ScriptFunction()
        val complete = ScriptFunction()
        callModule("_uni-openLocation", 2, options("latitude" to 1, "longitude" to 2, "fail" to fail.callback, "complete" to complete.callback))
        assertEquals(1505601, (fail.last as OpenLocationFail).errCode)
        assertSame(fail.last, complete.last)
    }
}
