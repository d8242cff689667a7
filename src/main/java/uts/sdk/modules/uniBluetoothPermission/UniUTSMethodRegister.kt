/*
 * Registers one dispatcher for the uni-bluetooth-permission module with UTSBridge, mapping numeric
 * method ids 0 through 7 to the module's functions. Each branch checks the argument count and
 * throws a UTSError on a mismatch; synchronous results are returned directly. The only
 * asynchronous entry is id 1. It takes a callback as its sole argument, reports the promise
 * outcome through it and returns null at once. registerUTSMethod has to run before script code can
 * reach any of these ids.
 */
package uts.sdk.modules.uniBluetoothPermission

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun registerUTSMethod () {
    UTSBridge.registerUTSMethod("uni-bluetooth-permission", fun(methodId: Number, args: Array<Any?>): Any? {
            // Ids are compared with numberEquals because methodId arrives as a generic Number.
            if (methodId.numberEquals(0)) {
                if (args.size != 0) {
                    throw UTSError("getBluetoothPermissionStatus parameters length error, got " + args.size + " parameters")
                }
                return getBluetoothPermissionStatus()
            }
            if (methodId.numberEquals(1)) {
                // The first argument is the callback, the rest are method parameters
                if (args.size != 1) {
                    // The message leaves the callback out of the count, so args.size of 3 reports
                    // "got 2 parameters".
                    throw UTSError("requestBluetoothPermission parameters length error, got " + (args.size - 1) + " parameters")
                }
                // Success calls the callback as (res, null) and failure as (null, err); the
                // unchecked cast takes args[0] to be a two-argument function.
                requestBluetoothPermission().then(fun(res: Boolean){
                    (args[0] as (res: Any?, err: Any?) -> Unit)(res, null)
                } ).catch(fun(err: Any?){
                    (args[0] as (res: Any?, err: Any?) -> Unit)(null, err)
                } )
                // The real result reaches script only through the callback above.
                return null
            }
            if (methodId.numberEquals(2)) {
                if (args.size != 0) {
                    throw UTSError("hasBluetoothPermission parameters length error, got " + args.size + " parameters")
                }
                return hasBluetoothPermission()
            }
            if (methodId.numberEquals(3)) {
                if (args.size != 0) {
                    throw UTSError("isBluetoothEnabled parameters length error, got " + args.size + " parameters")
                }
                return isBluetoothEnabled()
            }
            if (methodId.numberEquals(4)) {
                if (args.size != 0) {
                    throw UTSError("requestEnableBluetooth parameters length error, got " + args.size + " parameters")
                }
                return requestEnableBluetooth()
            }
            if (methodId.numberEquals(5)) {
                if (args.size != 0) {
                    throw UTSError("openBluetoothPermissionSetting parameters length error, got " + args.size + " parameters")
                }
                return openBluetoothPermissionSetting()
            }
            if (methodId.numberEquals(6)) {
                if (args.size != 0) {
                    throw UTSError("openBluetoothSystemSetting parameters length error, got " + args.size + " parameters")
                }
                return openBluetoothSystemSetting()
            }
            if (methodId.numberEquals(7)) {
                if (args.size != 0) {
                    throw UTSError("getSystemBluetoothDevices parameters length error, got " + args.size + " parameters")
                }
                return getSystemBluetoothDevices()
            }
            // Any id outside 0 to 7 ends here, with the id printed in base 10.
            throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-bluetooth-permission")
    })
        }
    }
}
