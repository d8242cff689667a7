/*
 * Exposes the module's functions, mostly thin wrappers over BluetoothPermissionNative plus
 * settings shortcuts and a paired-device listing. requestBluetoothPermission turns the native
 * permission dialog, which gives no answer, into a promise by polling the grant state on a timer
 * until it is granted or a time limit passes. The settings openers and the listing report failure
 * as false or an empty array instead of throwing.
 */
package uts.sdk.modules.uniBluetoothPermission

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import io.dcloud.uniapp.extapi.getAppAuthorizeSetting
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.clearInterval
import io.dcloud.uts.console
import io.dcloud.uts.setInterval

/**
 * Comes from the framework's app authorization setting, not from checkBluetoothPermission.
 */
val getBluetoothPermissionStatus = fun(): String {
    return getAppAuthorizeSetting().bluetoothAuthorized
}

val requestBluetoothPermission = fun(): UTSPromise<Boolean> {
    if (BluetoothPermissionNative.checkBluetoothPermission()) {
        return UTSPromise.resolve(true)
    }
    // This promise never rejects; every path resolves true or false.
    return UTSPromise<Boolean>(fun(resolve: (result: Boolean?) -> Unit, reject: (error: Any) -> Unit) {
        val triggered = BluetoothPermissionNative.requestBluetoothPermission()
        if (!triggered) {
            resolve(false)
            return
        }

        // Poll until the permission is granted or the wait times out
        var elapsed = 0
        // With a 250 ms tick and a 20000 ms limit, the poll runs at most 80 times, about 20
        // seconds, before resolving false.
        val interval = 250
        val timeoutMs = 20000
        // The callback reads handle only after setInterval has returned and stored the timer id,
        // so clearInterval receives the real id.
        var handle: Number = 0
        handle = setInterval(fun() {
            if (BluetoothPermissionNative.checkBluetoothPermission()) {
                clearInterval(handle)
                resolve(true)
                return
            }
            elapsed += interval
            if (elapsed >= timeoutMs) {
                clearInterval(handle)
                resolve(false)
            }
        }, interval)
    })
}

val hasBluetoothPermission = fun(): Boolean {
    return BluetoothPermissionNative.checkBluetoothPermission()
}

val isBluetoothEnabled = fun(): Boolean {
    return BluetoothPermissionNative.isBluetoothEnabled()
}

val requestEnableBluetooth = fun(): Boolean {
    return BluetoothPermissionNative.requestEnableBluetooth()
}

val openBluetoothPermissionSetting = fun(): Boolean {
    return try {
        // A missing activity makes !! throw, and the catch below turns that into false.
        val activity = UTSAndroid.getUniActivity()!!
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
        true
    } catch (e: Throwable) {
        console.error("[蓝牙权限] 打开应用设置失败", e)
        false
    }
}

val openBluetoothSystemSetting = fun(): Boolean {
    return try {
        val activity = UTSAndroid.getUniActivity()!!
        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        true
    } catch (e: Throwable) {
        false
    }
}

val getSystemBluetoothDevices = fun(): UTSArray<SystemBluetoothDevice> {
    val devices = UTSArray<SystemBluetoothDevice>()
    if (!BluetoothPermissionNative.checkBluetoothPermission()) {
        return devices
    }
    val context = UTSAndroid.getAppContext() ?: return devices
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = bluetoothManager.adapter ?: return devices
    // Only paired devices are listed; connected reflects the GATT profile state alone.
    val bondedDevices = adapter.getBondedDevices()
    for (device in bondedDevices) {
        devices.push(
            SystemBluetoothDevice(
                name = device.getName() ?: "",
                address = device.getAddress(),
                connected = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED,
                bonded = device.getBondState() == BluetoothDevice.BOND_BONDED
            )
        )
    }
    return devices
}
