/*
 * Exposes the scan-code module to JavaScript by registering one dispatcher under the bridge name
 * "_uni-scanCode". Each call brings a numeric methodId and a params list. The dispatcher checks
 * the parameter count for that id, casts each parameter to its expected type and wraps each
 * UTSCallback in a typed Kotlin lambda before calling the module function.
 * createUTSScanCodeOptions turns the single options object of method 0 into ScanCodeOptions.
 * JavaScript can reach these ids only after registerUTSMethod has run, and an unknown id or a
 * wrong parameter count raises UTSError.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no state of its own; both functions live in the companion, so callers never need an
 * instance.
 */
open class UniUTSMethodRegister {
    companion object {
        // Each JS callback is wrapped once; the wrapper is cached in the callback's fnJS.
        fun createUTSScanCodeOptions(options: UTSJSONObject): ScanCodeOptions {
            // Arguments follow ScanCodeOptions' order: onlyFromCamera, scanType, success, fail,
            // complete. A value of the wrong type fails its cast with ClassCastException.
            return ScanCodeOptions(
                options.get("onlyFromCamera") as Boolean?,
                options.get("scanType") as UTSArray<String>?,
                if (options.hasOwnProperty("success") && options.get("success") != null) {
                    val successCallback = options.get("success") as UTSCallback
                    if (successCallback.fnJS == null) {
                        // The wrapper reads "success" from options again at call time instead of
                        // capturing successCallback, so it calls whatever the options object holds
                        // when the callback fires.
                        successCallback.fnJS = { param: ScanCodeSuccess -> (options.get("success") as UTSCallback).invoke(param) }
                    }
                    // Function types are erased at runtime, so this cast is not checked. A cached
                    // wrapper with a different parameter type would fail only when it is called.
                    successCallback.fnJS as (res: ScanCodeSuccess) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                    val failCallback = options.get("fail") as UTSCallback
                    if (failCallback.fnJS == null) {
                        failCallback.fnJS = { param: ScanCodeFail -> (options.get("fail") as UTSCallback).invoke(param) }
                    }
                    failCallback.fnJS as (res: ScanCodeFail) -> Unit
                } else {
                    null
                },
                if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                    val completeCallback = options.get("complete") as UTSCallback
                    if (completeCallback.fnJS == null) {
                        // complete is typed Any, so its result reaches the JS callback without a
                        // typed parameter.
                        completeCallback.fnJS = { param: Any -> (options.get("complete") as UTSCallback).invoke(param) }
                    }
                    completeCallback.fnJS as (res: Any) -> Unit
                } else {
                    null
                }
            );
        }

        fun registerUTSMethod() {
            // methodId is compared with numberEquals instead of ==, because in Kotlin a boxed Int
            // 0 and Double 0.0 are not == to each other.
            UTSBridge.registerUTSMethod("_uni-scanCode", { methodId, params ->
                if (numberEquals(methodId, 0)) {
                    // Both scanCode() and scanCode(null) from JS end up as scanCode(null). Only a
                    // non-null first argument is converted into options.
                    if (params.size == 0) {
                        scanCode(null)
                        return@registerUTSMethod Unit
                    }
                    if (params.size == 1) {
                        scanCode(if (params[0] != null) {
                            createUTSScanCodeOptions(params[0]!! as UTSJSONObject)
                        } else {
                            null
                        })
                        return@registerUTSMethod Unit
                    }
                    // Two or more arguments are rejected. For example, three arguments give "got 3
                    // parameters".
                    throw UTSError("scanCode parameters length error, got " + params.size + " parameters")
                } else
                if (numberEquals(methodId, 1)) {
                    if (params.size != 1) {
                        throw UTSError("setScanCodeSelectionShowStatus parameters length error, got " + params.size + " parameters")
                    }
                    // A null argument fails at !! with NullPointerException before the Boolean
                    // cast is reached.
                    setScanCodeSelectionShowStatus(params[0]!! as Boolean)
                    return@registerUTSMethod Unit
                } else
                if (numberEquals(methodId, 2)) {
                    // Exactly ten arguments are expected, in this order: scanType, width, height,
                    // element, then six callbacks. The order of the casts below must match that
                    // order.
                    if (params.size != 10) {
                        throw UTSError("utsNativeProcessScanBarCode parameters length error, got " + params.size + " parameters")
                    }
                    val scanType = params[0]!! as UTSArray<String>
                    val width = params[1]!! as Number
                    val height = params[2]!! as Number
                    val element = params[3]!! as UniElement
                    val callback4 = params[4]!! as UTSCallback
                    if (callback4.fnJS == null) {
                        // Like the options wrappers, this lambda reads params[4] again when it is
                        // invoked, so it calls whatever the captured list holds at that moment.
                        callback4.fnJS = { value: Boolean -> (params[4] as UTSCallback).invoke(value) }
                    }
                    val showSelectViewCallback = callback4.fnJS as (arg0: Boolean) -> Unit
                    val callback5 = params[5]!! as UTSCallback
                    if (callback5.fnJS == null) {
                        callback5.fnJS = { value: UTSArray<Map<String, Any>> -> (params[5] as UTSCallback).invoke(value) }
                    }
                    val attachTipViewCallback = callback5.fnJS as (arg0: UTSArray<Map<String, Any>>) -> Unit
                    val callback6 = params[6]!! as UTSCallback
                    if (callback6.fnJS == null) {
                        callback6.fnJS = { value: UTSArray<Map<String, Any>> -> (params[6] as UTSCallback).invoke(value) }
                    }
                    val singleBarSuccessCallback = callback6.fnJS as (arg0: UTSArray<Map<String, Any>>) -> Unit
                    val callback7 = params[7]!! as UTSCallback
                    if (callback7.fnJS == null) {
                        callback7.fnJS = { value: String -> (params[7] as UTSCallback).invoke(value) }
                    }
                    val failCallback = callback7.fnJS as (arg0: String) -> Unit
                    val callback8 = params[8]!! as UTSCallback
                    if (callback8.fnJS == null) {
                        // The zoom callback takes no argument, so its wrapper invokes the JS
                        // function with none.
                        callback8.fnJS = { (params[8] as UTSCallback).invoke() }
                    }
                    val zoomCallback = callback8.fnJS as () -> Unit
                    val callback9 = params[9]!! as UTSCallback
                    if (callback9.fnJS == null) {
                        // The tenth callback gets no named local and is cast inline in the call
                        // below.
                        callback9.fnJS = { value: Boolean -> (params[9] as UTSCallback).invoke(value) }
                    }
                    utsNativeProcessScanBarCode(scanType, width, height, element, showSelectViewCallback, attachTipViewCallback, singleBarSuccessCallback, failCallback, zoomCallback, callback9.fnJS as (arg0: Boolean) -> Unit)
                    return@registerUTSMethod Unit
                } else
                if (numberEquals(methodId, 3)) {
                    // Four arguments are expected: file path, scan types, a success callback
                    // taking the result array and a fail callback taking a String.
                    if (params.size != 4) {
                        throw UTSError("utsNativeProcessScanBarCodeWithPhoto parameters length error, got " + params.size + " parameters")
                    }
                    val filePath = params[0]!! as String
                    val scanType = params[1]!! as UTSArray<String>
                    val callback2 = params[2]!! as UTSCallback
                    if (callback2.fnJS == null) {
                        callback2.fnJS = { value: UTSArray<Map<String, Any>> -> (params[2] as UTSCallback).invoke(value) }
                    }
                    val singleBarSuccessCallback = callback2.fnJS as (arg0: UTSArray<Map<String, Any>>) -> Unit
                    val callback3 = params[3]!! as UTSCallback
                    if (callback3.fnJS == null) {
                        callback3.fnJS = { value: String -> (params[3] as UTSCallback).invoke(value) }
                    }
                    utsNativeProcessScanBarCodeWithPhoto(filePath, scanType, singleBarSuccessCallback, callback3.fnJS as (arg0: String) -> Unit)
                    return@registerUTSMethod Unit
                } else {
                    // Ids outside 0 to 3 end here. For example, methodId 4 gives "methodId 4 not
                    // found in module _uni-scanCode".
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-scanCode");
                }
            })
        }
    }
}
