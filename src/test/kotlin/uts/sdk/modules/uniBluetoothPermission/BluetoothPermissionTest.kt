/*
 * Drives the uni-bluetooth-permission module under Robolectric by calling its methods by number
 * through callModule. Each answer is checked against three things: the permissions granted on the
 * shadow application, the shadow Bluetooth adapter's state, and the activities the module starts.
 * Each test takes its activity from startApp before it runs. Time-based behaviour is moved on by
 * idling the main looper, not by real waiting. Methods 0 to 7 are exercised, and method 8 is
 * expected to be unknown.
 */
package uts.sdk.modules.uniBluetoothPermission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.provider.Settings
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.callModule
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class BluetoothPermissionTest {
    private val m = "uni-bluetooth-permission"
    private lateinit var activity: Activity
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() {
        activity = startApp().get()
    }

    /**
     * Grants through the shadow application, so later permission checks pass at once and no dialog
     * is shown.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Moves the main looper's clock ahead by ms and runs every task that falls due in that span;
     * this is how the request timeout is reached.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun statusAndCheckFollowGrantedPermissions() {
        // Method 0 gives a status string and method 2 a boolean; with nothing granted they are
        // "denied" and false.
        assertEquals(listOf("denied", false), listOf(callModule(m, 0), callModule(m, 2)))
        grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        // Scan and connect alone turn the status to "authorized", but method 2 stays false until
        // fine location is also granted.
        assertEquals(listOf("authorized", false), listOf(callModule(m, 0), callModule(m, 2)))
        grant(ACCESS_FINE_LOCATION)
        assertEquals(true, callModule(m, 2))
    }

    @Test
    fun requestResolvesFalseAfterTimeoutAndTrueWhenGranted() {
        val results = ArrayList<Any?>()
        val result: (Any?, Any?) -> Unit = { res, _ -> results.add(res) }
        callModule(m, 1, result)
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // At 19750 ms the first request has still not answered; the next 250 ms bring the clock to
        // 20000 ms, and its false must arrive by then.
        idleFor(19750)
        assertEquals(0, results.size)
        idleFor(250)
        callModule(m, 1, result)
        // The grant comes after the second request is already made, yet that request must still
        // answer true within 250 ms, after the first request's false.
        grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION)
        idleFor(250)
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun adapterMethodsAnswerFromAdapterOnlyWithPermission() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(device))
        shadowOf(adapter).setEnabled(true)
        // Without grants, methods 3 and 4 both give false and method 7 lists nothing, although one
        // bonded device is set on the adapter.
        assertEquals(listOf(false, false, 0), listOf(callModule(m, 3), callModule(m, 4), (callModule(m, 7) as UTSArray<*>).size))
        grant(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION)
        assertEquals(listOf(true, true), listOf(callModule(m, 3), callModule(m, 4)))
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(adapter).setEnabled(false)
        // With the adapter off, method 3 turns false while method 4 stays true, and one of these
        // two calls starts the system's enable-Bluetooth request.
        assertEquals(listOf(false, true), listOf(callModule(m, 3), callModule(m, 4)))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)

        shadowOf(device).setName("Ctrl")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Registers the device as connected over GATT, so that method 7 can report connected as
        // true alongside bonded.
        shadowOf(activity.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        val listed = (callModule(m, 7) as UTSArray<*>).single() as SystemBluetoothDevice
        assertEquals(listOf("Ctrl", "00:11:22:33:44:55", true, true), listOf(listed.name, listed.address, listed.connected, listed.bonded))
    }

    @Test
    fun settingsPagesOpenAndUnknownMethodThrows() {
        assertEquals(true, callModule(m, 5))
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:calvevo.AeroLeap"), listOf(details.action, details.dataString))
        assertEquals(true, callModule(m, 6))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The exact message is pinned, so rewording the module's unknown-method error breaks this
        // test.
        assertEquals("methodId 8 not found in module uni-bluetooth-permission", assertThrows(UTSError::class.java) { callModule(m, 8) }.message)
    }
}
