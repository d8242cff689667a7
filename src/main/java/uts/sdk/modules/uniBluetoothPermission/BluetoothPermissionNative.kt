/*
 * Answers Bluetooth permission and adapter-state questions by reading the app context or current
 * activity from UTSAndroid and the system BluetoothManager. Both adapter methods first call
 * checkBluetoothPermission, which needs every permission from getRequiredPermissions. A missing
 * fine-location grant therefore makes them report false. The request methods only launch system UI
 * and return whether it was launched, not what the user chose.
 */
package uts.sdk.modules.uniBluetoothPermission

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid

/**
 * Native adapter for Bluetooth permission checks.
 */
object BluetoothPermissionNative {

    /**
     * Sent with the permission dialog; nothing in this object reads the result that comes back
     * under this code.
     */
    private const val BLUETOOTH_PERMISSION_REQUEST_CODE = 2301

    fun isBluetoothEnabled(): Boolean {
        val context = UTSAndroid.getAppContext() ?: return false
        if (!checkBluetoothPermission()) {
            return false
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        return manager.adapter?.isEnabled == true
    }

    fun requestEnableBluetooth(): Boolean {
        val activity = UTSAndroid.getUniActivity() ?: return false
        if (!checkBluetoothPermission()) {
            return false
        }
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return false
        if (adapter.isEnabled) {
            return true
        }
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        // true means the enable screen was started; the user may still decline it.
        return true
    }

    fun checkBluetoothPermission(): Boolean {
        val context = UTSAndroid.getAppContext() ?: return false
        val permissions = getRequiredPermissions()
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun requestBluetoothPermission(): Boolean {
        val activity = UTSAndroid.getUniActivity() ?: return false
        if (checkBluetoothPermission()) {
            return true
        }
        // runOnUiThread either runs the request at once or posts it, so true only means the dialog
        // was asked for, not that it was granted.
        return try {
            activity.runOnUiThread {
                ActivityCompat.requestPermissions(
                    activity,
                    getRequiredPermissions(),
                    BLUETOOTH_PERMISSION_REQUEST_CODE
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun getRequiredPermissions(): Array<String> {
        // On API 31 (S) and later, scan and connect are required alongside fine location; earlier
        // versions check fine location alone.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }
}
