/*
 * Data record for one paired Bluetooth device, returned to script callers by
 * getSystemBluetoothDevices.
 */
package uts.sdk.modules.uniBluetoothPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SystemBluetoothDevice(
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var address: String,
    @JsonNotNull
    open var connected: Boolean = false,
    @JsonNotNull
    open var bonded: Boolean = false
) : UTSObject()
