/*
 * Robolectric tests for the location module, with fixes simulated through the shadow
 * LocationManager and results read back from ScriptFunction callbacks. setUp starts the app,
 * grants fine and background location, and calls methods 4, 7 and 9 with no listener arguments
 * before each test. The tests cover one-shot fixes through the system provider or the Tencent SDK,
 * continuous updates fanned out to listeners, the rule that only one provider runs updates,
 * listener removal, the background notification, and error codes.
 */
package uts.sdk.modules.DCloudUniLocation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.SystemClock
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import io.dcloud.uni.getlocation.R
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.getProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.idleMain
import testsupport.options
import testsupport.startApp

private const val M = "_uni-location"

@RunWith(RobolectricTestRunner::class)
class LocationModuleTest {
	private lateinit var app: Application
	/**
	 * Read fresh each time from the application's location service, so enabling providers and
	 * simulating fixes act on the same shadow.
	 */
	private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

	@Before
	fun setUp() {
		startApp()
		app = RuntimeEnvironment.getApplication()
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
		callModule(M, 4, options())
		callModule(M, 7)
		callModule(M, 9)
	}

	/** A GPS fix `seconds` from now, 7 m vertical accuracy (only the system provider reports it). */
	private fun simulateFix(latitude: Double, seconds: Long) {
		locationManager.simulateLocation(Location(GPS_PROVIDER).apply {
			this.latitude = latitude
			longitude = 2.0
			accuracy = 5f
			verticalAccuracyMeters = 7f
			// Each later fix in a test passes a larger seconds value, so its timestamp is newer
			// than the one before it.
			elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000
		})
		// Delivers the fix to listeners posted on the main looper.
		idleMain()
	}

	private fun errCode(fn: ScriptFunction) = (fn.last as IGetLocationFail).errCode

	@Test
	fun getLocationTakesOneFixThroughSystemOrTencent() {
		val system = ScriptFunction()
		callModule(M, 2, options("success" to system.callback))
		simulateFix(1.5, 0)
		val fix = system.last as GetLocationSuccess
		// With no provider or type given, the system fix passes through, including its vertical
		// accuracy of 7.
		assertEquals(listOf(1.5, 2.0, 7f), listOf(fix.latitude, fix.longitude, fix.verticalAccuracy))

		val wrongType = ScriptFunction()
		callModule(M, 2, options("provider" to "system", "type" to "gcj02", "fail" to wrongType.callback))
		// Asking for provider "system" with type gcj02 fails with 1505601.
		assertEquals(1505601, errCode(wrongType))

		val noKey = ScriptFunction()
		callModule(M, 2, options("type" to "gcj02", "fail" to noKey.callback))
		// Without the TencentMapSDK key in metadata, a gcj02 request fails with 1505605.
		assertEquals(1505605, errCode(noKey))

		// Adding the metadata key lets the same request succeed through the Tencent path.
		shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("TencentMapSDK", "key")
		val tencent = ScriptFunction()
		val complete = ScriptFunction()
		callModule(M, 2, options("type" to "gcj02", "success" to tencent.callback, "complete" to complete.callback))
		idleMain()
		val tencentFix = tencent.last as GetLocationSuccess
		// That result carries the last simulated latitude, 1.5, and vertical accuracy 0; complete
		// gets the same object as success.
		assertEquals(listOf(1.5, 0), listOf(tencentFix.latitude, tencentFix.verticalAccuracy))
		assertEquals(tencentFix, complete.last)
	}

	@Test
	fun updatesReachEveryListenerUntilStop() {
		val first = ScriptFunction()
		val second = ScriptFunction()
		val errors = ScriptFunction()
		val started = ScriptFunction()
		callModule(M, 6, first.callback)
		callModule(M, 6, second.callback)
		callModule(M, 8, errors.callback)
		// Starting updates calls success once, and each later fix then reaches both listeners.
		callModule(M, 3, options("success" to started.callback))
		assertEquals(1, started.calls.size)
		simulateFix(1.0, 10)
		simulateFix(2.0, 20)
		assertEquals(listOf(1.0, 2.0), first.calls.map { (it[0] as GetLocationSuccess).latitude })
		assertEquals(2, second.calls.size)

		// Turning off GPS while updates run sends 1505003 to the error listener.
		locationManager.setProviderEnabled(GPS_PROVIDER, false)
		idleMain()
		assertEquals(1505003, errCode(errors))

		// After method 4, a further fix no longer reaches the listeners, and first stays at two
		// calls.
		callModule(M, 4, options())
		locationManager.setProviderEnabled(GPS_PROVIDER, true)
		simulateFix(3.0, 30)
		assertEquals(2, first.calls.size)
	}

	@Test
	fun onlyOneProviderRunsUpdatesAndAFailedStartFreesIt() {
		val earlier = ScriptFunction()
		callModule(M, 2, options("type" to "gcj02", "fail" to earlier.callback, "complete" to earlier.callback))
		val noKey = ScriptFunction()
		callModule(M, 3, options("provider" to "tencent", "type" to "gcj02", "fail" to noKey.callback, "complete" to noKey.callback))
		// A failed start calls both fail and complete, as the earlier one-shot did, and does not
		// block the later system start.
		assertEquals(listOf(1505605, 1505605), noKey.calls.map { (it[0] as IGetLocationFail).errCode })
		assertEquals(2, earlier.calls.size)
		val started = ScriptFunction()
		callModule(M, 3, options("provider" to "system", "success" to started.callback))
		assertEquals(1, started.calls.size)
		val again = ScriptFunction()
		// A wgs84 start while system updates run succeeds.
		callModule(M, 3, options("type" to "wgs84", "success" to again.callback))
		assertEquals(1, again.calls.size)
		val other = ScriptFunction()
		callModule(M, 3, options("type" to "gcj02", "fail" to other.callback))
		// A gcj02 start while system updates run fails with 1505608.
		assertEquals(1505608, errCode(other))
	}

	@Test
	fun tencentUpdateWithoutAFixGoesToTheErrorListener() {
		shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("TencentMapSDK", "key")
		val fixes = ScriptFunction()
		val errors = ScriptFunction()
		callModule(M, 6, fixes.callback)
		callModule(M, 8, errors.callback)
		// Updates start through the Tencent path here, since the key is set and the type is gcj02.
		callModule(M, 3, options("type" to "gcj02"))
		simulateFix(1.0, 10)
		// The SDK hands an update with its error code to the listener that requested updates.
		(UTSAndroid.getProvider("location", "tencent") as TencentLocationListener).onLocationChanged(TencentLocation(Location(GPS_PROVIDER)), 404, "no fix")
		// Only the simulated fix reached the fix listener; the update with error code 404 went to
		// the error listener as 1505600.
		assertEquals(1, fixes.calls.size)
		assertEquals(1505600, errCode(errors))
	}

	@Test
	fun offLocationChangeRemovesByIdAndByFunction() {
		val byId = ScriptFunction()
		val byFunction = ScriptFunction()
		val kept = ScriptFunction()
		// Method 6 returns an id that method 7 accepts, as well as the callback itself.
		val id = callModule(M, 6, byId.callback)
		callModule(M, 6, byFunction.callback)
		callModule(M, 6, kept.callback)
		callModule(M, 7, id)
		callModule(M, 7, byFunction.callback)
		// Two listeners that remove themselves on their first fix, so one of them is not walked last.
		val onceIds = ArrayList<Any?>()
		val once = ScriptFunction()
		repeat(2) { i -> onceIds.add(callModule(M, 6, UTSCallback { args -> callModule(M, 7, onceIds[i]); once.callback.invoke(*args) })) }
		callModule(M, 3, options())
		simulateFix(1.0, 10)
		simulateFix(2.0, 20)
		// The removed listeners get nothing, kept gets both fixes, and each self-removing listener
		// gets only its first fix, giving two once-calls.
		assertEquals(listOf(0, 0, 2, 2), listOf(byId.calls.size, byFunction.calls.size, kept.calls.size, once.calls.size))
	}

	@Test
	fun backgroundStartPostsItsNotificationUntilStop() {
		val started = ScriptFunction()
		// Method 5 calls success once and posts exactly one notification, with title and text
		// taken from the module's string resources.
		callModule(M, 5, options("success" to started.callback))
		assertEquals(1, started.calls.size)
		val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
		val extras = notifications.allNotifications.single().extras
		assertEquals(app.getString(R.string.uni_app_uni_location_notification_content_title, "AeroLeap"), extras.getString(Notification.EXTRA_TITLE))
		assertEquals(app.getString(R.string.uni_app_uni_location_notification_content_text), extras.getString(Notification.EXTRA_TEXT))
		val listener = ScriptFunction()
		callModule(M, 6, listener.callback)
		simulateFix(1.0, 10)
		assertEquals(1, listener.calls.size)
		callModule(M, 4, options())
		// Method 4 removes the notification.
		assertTrue(notifications.allNotifications.isEmpty())
	}

	@Test
	fun everyCallFailsWhileLocationIsOff() {
		locationManager.setProviderEnabled(GPS_PROVIDER, false)
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
		// With GPS and network both off, methods 2, 3 and 5 each fail with 1505003.
		for (method in listOf(2, 3, 5)) {
			val fail = ScriptFunction()
			callModule(M, method, options("fail" to fail.callback))
			assertEquals(1505003, errCode(fail))
		}
	}

	@Test
	fun errorCodesAndUnknownMethod() {
		// Method 0 returns a known code unchanged and maps an unknown one, 999, to 1505021.
		assertEquals(1505600, callModule(M, 0, 1505600))
		assertEquals(1505021, callModule(M, 0, 999))
		val error = assertThrows(UTSError::class.java) { callModule(M, 10, options()) }
		assertEquals("methodId 10 not found in module _uni-location", error.message)
	}
}
