/*
 * Tests the requestSystemPermission module. Index 0 asks Android for the given permissions and
 * sorts them into granted, denied and do-not-ask-again lists from the system's answer. Index 1 is
 * rejected with UTSError. Each request starts its own app, and the test answers the dialog by hand
 * with the current grant state.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.options
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class RequestSystemPermissionTest {
	// A new start per request: Android answers one request of an activity at a time
	private fun request(vararg permissions: String): RequestSystemPermissionSuccess {
		val activity = startApp().get()
		val success = ScriptFunction()
		// An "ohos.permission.CAMERA" entry is added to every request. The next assertion shows it
		// never reaches Android.
		callModule("_uni-requestSystemPermission", 0, options("permissions" to _uA(*permissions, "ohos.permission.CAMERA"), "success" to success.callback))
		val asked = shadowOf(activity).lastRequestedPermission
		assertEquals(permissions.toList(), asked.requestedPermissions.toList())
		// The dialog is answered with each permission's current grant state, as the system would
		// report it.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
		return success.last as RequestSystemPermissionSuccess
	}

	@Test
	fun reportsGrantedAndDeniedAsTheSystemAnswers() {
		val app = RuntimeEnvironment.getApplication()
		shadowOf(app).grantPermissions(CAMERA)
		var res = request(CAMERA, ACCESS_FINE_LOCATION)
		assertEquals(listOf(CAMERA), res.grantedList)
		assertEquals(listOf(ACCESS_FINE_LOCATION), res.deniedList)
		// A denied permission for which no rationale would be shown counts as do-not-ask-again.
		assertEquals(listOf(ACCESS_FINE_LOCATION), res.doNotAskAgainList)
		shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
		// Once a rationale would be shown, the same denial is no longer listed as
		// do-not-ask-again.
		assertEquals(listOf<String>(), request(ACCESS_FINE_LOCATION).doNotAskAgainList)
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
		res = request(CAMERA, ACCESS_FINE_LOCATION)
		assertEquals(listOf(CAMERA, ACCESS_FINE_LOCATION), res.grantedList)
		assertEquals(listOf<String>(), res.deniedList)
	}

	@Test
	fun emptyOrOhosOnlyListFails() {
		startApp()
		// Both an empty list and a list holding only the ohos entry fail with 1560601, and
		// complete receives the same object.
		for (list in listOf(_uA<String>(), _uA("ohos.permission.CAMERA"))) {
			val fail = ScriptFunction()
			val complete = ScriptFunction()
			callModule("_uni-requestSystemPermission", 0, options("permissions" to list, "fail" to fail.callback, "complete" to complete.callback))
			assertEquals(1560601, (fail.last as RequestSystemPermissionFail).errCode)
			assertSame(fail.last, complete.last)
		}
		assertThrows(UTSError::class.java) { callModule("_uni-requestSystemPermission", 1, options()) }
	}
}
