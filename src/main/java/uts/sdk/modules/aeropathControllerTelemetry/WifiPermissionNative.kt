/*
 * Checks and requests the Wi-Fi runtime permission for the current uni activity. It asks for
 * NEARBY_WIFI_DEVICES on Android 13 and later, and ACCESS_FINE_LOCATION before that.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid

object WifiPermissionNative {
	private const val WIFI_PERMISSION_REQUEST_CODE = 2302

	fun hasWifiPermission(): Boolean {
		val activity = UTSAndroid.uniActivity ?: return false

		return getRequiredPermissions().all { permission ->
			ActivityCompat.checkSelfPermission(
				activity, permission
			) == PackageManager.PERMISSION_GRANTED
		}
	}

	fun requestWifiPermission(): Boolean {
		val activity = UTSAndroid.uniActivity ?: return false
		if (hasWifiPermission()) {
			return true
		}

		// A true result only means the request was posted to the UI thread; the user's answer is
		// not awaited here, so callers must call hasWifiPermission again later.
		return try {
			activity.runOnUiThread {
				ActivityCompat.requestPermissions(
					activity, getRequiredPermissions(), WIFI_PERMISSION_REQUEST_CODE
				)
			}
			true
		} catch (_: Exception) {
			false
		}
	}

	fun isLocationEnabled(context: Context): Boolean {
		// From API 33 the location service is not required, so this returns true without querying
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return true
		}

		val locationManager =
			context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		return locationManager.isLocationEnabled
	}

	private fun getRequiredPermissions(): Array<String> {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
		} else {
			arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
		}
	}
}
