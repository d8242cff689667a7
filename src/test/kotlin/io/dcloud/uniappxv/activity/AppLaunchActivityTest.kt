/*
 * Launches the app through the shared harness and prints the activity class, the runtime's app id
 * and id, and the sorted module names. It then checks that Bridge created the runtime, that the
 * runtime is UniApp.current, and that UTSAndroid reports this activity.
 */
package io.dcloud.uniappxv.activity

import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.startApp

/** The README's start command runs this: it launches the app as the launcher does and prints what started. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchActivityTest {
    @Test
    fun launchStartsRuntimeAndRegistersEveryModule() {
        val activity = startApp().get()
        println("Started ${activity.javaClass.name}: runtime ${activity.runtime.appIdStr} (id ${activity.runtime.id}), modules ${UTSBridge.modules.keys.sorted()}")
        assertTrue(Bridge.isAppCreated(activity.runtime.id))
        assertSame(activity.runtime, UniApp.current)
        assertSame(activity, UTSAndroid.getUniActivity())
        // An exact set comparison, so adding or removing a module means updating this list.
        assertEquals(
            setOf("aeropath-controller-telemetry", "uni-bluetooth-permission", "_uni-prompt", "_uni-actionSheet", "uts-openSchema",
                "_uni-openLocation", "_uni-requestSystemPermission", "_uni-location", "_uni-scanCode", "_uni-weixin-common"),
            UTSBridge.modules.keys
        )
    }
}
