/*
 * Registers a bridge handler for the "_uni-requestSystemPermission" module that sends method id 0
 * to requestSystemPermission, after turning the script-side options object into a typed
 * RequestSystemPermissionOptions. Any other method id, or any argument count other than one,
 * throws a UTSError. The options builder reads "permissions" with an unchecked cast. For each of
 * success, fail and complete, it stores a forwarding function in the callback when none is stored
 * yet, then uses whatever function the callback holds. registerUTSMethod must have run before a
 * bridge call can reach this module.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun createUTSRequestSystemPermissionOptions(options: UTSJSONObject): RequestSystemPermissionOptions {
            // The cast throws if the key is missing or is not an array, but the String element
            // type is not checked at runtime.
            var permissions: UTSArray<String> = options["permissions"] as UTSArray<String>
            var successVar: ((RequestSystemPermissionSuccess) -> Unit)? = null
            // A missing key and an explicit null both leave successVar null, so the options carry
            // no success handler.
            if (options.hasOwnProperty("success") && options["success"] != null) {
                // A forwarding lambda is stored only when no function is stored yet, so a function
                // already set on the callback is kept and reused.
                if ((options["success"] as UTSCallback).getFnJS() == null) {
                    (options["success"] as UTSCallback).setFnJS({ res: RequestSystemPermissionSuccess ->
                        (options["success"] as UTSCallback).invoke(res)
                    })
                }
                // This cast is unchecked, so a function with a different parameter type fails only
                // when it is called.
                successVar = (options["success"] as UTSCallback).getFnJS() as (RequestSystemPermissionSuccess) -> Unit
            }
            var failVar: ((RequestSystemPermissionFail) -> Unit)? = null
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                if ((options["fail"] as UTSCallback).getFnJS() == null) {
                    (options["fail"] as UTSCallback).setFnJS({ res: RequestSystemPermissionFail ->
                        (options["fail"] as UTSCallback).invoke(res)
                    })
                }
                failVar = (options["fail"] as UTSCallback).getFnJS() as (RequestSystemPermissionFail) -> Unit
            }
            // complete is typed to take Any, so it can receive either a success or a fail result.
            var completeVar: ((Any) -> Unit)? = null
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                if ((options["complete"] as UTSCallback).getFnJS() == null) {
                    (options["complete"] as UTSCallback).setFnJS({ res: Any ->
                        (options["complete"] as UTSCallback).invoke(res)
                    })
                }
                completeVar = (options["complete"] as UTSCallback).getFnJS() as (result: Any) -> Unit
            }
            return RequestSystemPermissionOptions(
                permissions,
                successVar,
                failVar,
                completeVar
            )
        }
        fun registerUTSMethod() {
            // The lambda receives a numeric method id and the raw argument array from the bridge,
            // and returns nothing useful.
            UTSBridge.registerUTSMethod("_uni-requestSystemPermission", { methodId, args ->
                if (numberEquals(methodId, 0)) {
                    if (args.size == 1) {
                        requestSystemPermission(
                            createUTSRequestSystemPermissionOptions(args[0] as UTSJSONObject)
                        )
                    } else {
                        // For example, a call with two arguments throws "requestSystemPermission
                        // parameters length error, got 2 parameters".
                        throw UTSError("requestSystemPermission parameters length error, got " + args.size + " parameters")
                    }
                } else {
                    // toString(10) prints the id in base 10, so id 3 gives "methodId 3 not found
                    // in module _uni-requestSystemPermission".
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-requestSystemPermission")
                }
            })
        }
    }
}
