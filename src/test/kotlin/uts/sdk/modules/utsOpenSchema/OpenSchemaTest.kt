/*
 * Checks that both uts-openSchema and _uni-openLocation open a URL with method 0 and report with
 * method 1 whether any activity can handle it. It also checks that method 2 of uts-openSchema
 * throws.
 */
package uts.sdk.modules.utsOpenSchema

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.callModule
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class OpenSchemaTest {
    @Test
    fun opensAndAnswersThroughBothModules() {
        val activity = startApp().get()
        val handled = Intent(Intent.ACTION_VIEW, Uri.parse("demo://open"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(handled, ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "demo"; a.name = "demo.A" } })
        for (module in listOf("uts-openSchema", "_uni-openLocation")) {
            callModule(module, 0, "demo://open")
            assertEquals(handled.data, shadowOf(activity).nextStartedActivity.data)
            assertEquals(true, callModule(module, 1, "demo://open"))
            assertEquals(false, callModule(module, 1, "unknown://open"))
        }
        assertThrows(UTSError::class.java) { callModule("uts-openSchema", 2, "x") }
    }
}
