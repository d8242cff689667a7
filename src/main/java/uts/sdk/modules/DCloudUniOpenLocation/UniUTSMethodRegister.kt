/*
 * Exposes the _uni-openLocation module to the JS side through UTSBridge. registerUTSMethod
 * installs one handler that dispatches on a numeric methodId. Ids 0 and 1 forward a single string
 * to openSchema and canOpenURL. Id 2 converts a JSON object with createUTSOpenLocationOptions and
 * passes it to openLocation. Any other id, or any call with other than one argument, throws
 * UTSError.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import uts.sdk.modules.utsOpenSchema.canOpenURL
import uts.sdk.modules.utsOpenSchema.openSchema

open class UniUTSMethodRegister {
    companion object {
        // Each JS callback caches its Kotlin wrapper in fnJS, created on first use.
        open fun createUTSOpenLocationOptions(options: UTSJSONObject): OpenLocationOptions {
            // latitude and longitude are cast to non-null Number, so a null value throws here,
            // while the optional fields use nullable casts.
            return OpenLocationOptions(latitude = options.get("latitude") as Number, longitude = options.get("longitude") as Number, scale = options.get("scale") as Number?, name = options.get("name") as String?, address = options.get("address") as String?, success =  if (options.hasOwnProperty("success") && options.get("success") != null) (((options.get("success") as UTSCallback).fnJS ?: run {
                val fn: (result: OpenLocationSuccess) -> Unit = { result -> (options.get("success") as UTSCallback).invoke(result) }
                (options.get("success") as UTSCallback).fnJS = fn
                fn
            }) as (result: OpenLocationSuccess) -> Unit) else null, fail =  if (options.hasOwnProperty("fail") && options.get("fail") != null) (((options.get("fail") as UTSCallback).fnJS ?: run {
                // The wrapper reads options again on each call instead of capturing the
                // UTSCallback once.
                val fn: (result: OpenLocationFail) -> Unit = { result -> (options.get("fail") as UTSCallback).invoke(result) }
                (options.get("fail") as UTSCallback).fnJS = fn
                fn
            }) as (result: OpenLocationFail) -> Unit) else null, complete =  if (options.hasOwnProperty("complete") && options.get("complete") != null) (((options.get("complete") as UTSCallback).fnJS ?: run {
                val fn: (result: Any) -> Unit = { result -> (options.get("complete") as UTSCallback).invoke(result) }
                (options.get("complete") as UTSCallback).fnJS = fn
                fn
            }) as (result: Any) -> Unit) else null);
        }

        open fun registerUTSMethod() {
            // For id 2 the lambda's value is whatever openLocation returns, because that call is
            // the last expression of its branch.
            UTSBridge.registerUTSMethod("_uni-openLocation", { methodId: Number, arg: Array<out Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Arity is checked before arg[0] is read, so a wrong count throws UTSError
                    // instead of an index error.
                    if (arg.size != 1) {
                        throw UTSError("openSchema parameters length error, got ${arg.size} parameters");
                    }
                    return@registerUTSMethod openSchema(arg[0] as String)
                }
                else if (numberEquals(methodId, 1)) {
                    if (arg.size != 1) {
                        throw UTSError("canOpenURL parameters length error, got ${arg.size} parameters");
                    }
                    return@registerUTSMethod canOpenURL(arg[0] as String)
                }
                else if (numberEquals(methodId, 2)) {
                    if (arg.size != 1) {
                        throw UTSError("openLocation parameters length error, got ${arg.size} parameters");
                    }
                    openLocation(createUTSOpenLocationOptions(arg[0] as UTSJSONObject))
                }
                else {
                    // toString(10) writes the id in base 10, so an id of 3 reports "3".
                    throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-openLocation");
                }
            });
        }
    }
}
