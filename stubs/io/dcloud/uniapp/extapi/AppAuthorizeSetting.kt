// Replacement for the app API's getAppAuthorizeSetting (io.dcloud.uniapp.extapi): the app's Bluetooth permission state.
package io.dcloud.uniapp.extapi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import io.dcloud.uts.UTSAndroid

class AppAuthorizeSetting(val bluetoothAuthorized: String)

fun getAppAuthorizeSetting(): AppAuthorizeSetting {
    val context = UTSAndroid.getAppContext()
    // Before Android 12 Bluetooth is granted at install time.
    val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context != null &&
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    return AppAuthorizeSetting(if (granted) "authorized" else "denied")
}
