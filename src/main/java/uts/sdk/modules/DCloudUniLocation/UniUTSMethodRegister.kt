/*
 * Connects the script-side `_uni-location` module to the Kotlin location functions through one
 * dispatcher. The dispatcher picks a function by numeric method id, checks the argument count and
 * casts each raw argument to the expected type. Option objects arrive as UTSJSONObject, and the
 * create* helpers turn them into typed option classes. Script callbacks inside them become Kotlin
 * function values. Each wrapper is cached in the UTSCallback's fnJS field, so later calls that
 * pass the same callback object reuse the same function instance. None of this is reachable until
 * registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Has no instance state; all behaviour sits in the companion object, so callers use the class name
 * rather than an instance.
 */
open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // The ids are tested in order from 0 to 9, and the first match returns. For example,
            // id 2 with one argument builds GetLocationOptions, calls getLocation and returns
            // Unit. An id that matches none of the branches falls through to the final throw.
            UTSBridge.registerUTSMethod("_uni-location", {
                methodId: Number,
                args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Every branch except the off* ones needs exactly one argument. Extra
                    // arguments are rejected, not ignored: two arguments throw "... got 2
                    // parameters".
                    if (args.size != 1) {
                        throw UTSError("getLocationErrorCode parameters length error, got ${(args.size)} parameters")
                    }
                    // The argument is cast straight to Number. A non-numeric value fails with a
                    // ClassCastException rather than a UTSError.
                    return@registerUTSMethod getLocationErrorCode(args[0] as Number)
                }
                if (numberEquals(methodId, 1)) {
                    if (args.size != 1) {
                        throw UTSError("GetLocationFailImpl.constructor parameters length error, got ${(args.size)} parameters")
                    }
                    // The constructed object is not returned as is. It goes through
                    // registerJavaScriptClassInstance, and script receives whatever that call
                    // returns.
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                        GetLocationFailImpl(args[0] as Number)
                    )
                }
                if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("getLocation parameters length error, got ${(args.size)} parameters")
                    }
                    // The return value of getLocation is discarded and script always gets Unit.
                    // Results only come back through the success, fail and complete callbacks
                    // inside the options.
                    getLocation(createUTSGetLocationOptions(args[0] as UTSJSONObject))
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 3)) {
                    if (args.size != 1) {
                        throw UTSError("startLocationUpdate parameters length error, got ${(args.size)} parameters")
                    }
                    // Like getLocation, this returns Unit to script, and its outcome is reported
                    // only through the option callbacks.
                    startLocationUpdate(
                        createUTSStartLocationUpdateOptions(
                            args[0] as UTSJSONObject
                        )
                    )
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("stopLocationUpdate parameters length error, got ${(args.size)} parameters")
                    }
                    // The options carry only callbacks, with no provider or type, so stopping
                    // depends only on the start state held elsewhere.
                    stopLocationUpdate(
                        createUTSStopLocationUpdateOptions(
                            args[0] as UTSJSONObject
                        )
                    )
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 5)) {
                    if (args.size != 1) {
                        throw UTSError("startLocationUpdateBackground parameters length error, got ${(args.size)} parameters")
                    }
                    // Uses the same option fields as startLocationUpdate but a separate options
                    // class and target function.
                    startLocationUpdateBackground(
                        createUTSStartLocationUpdateBackgroundOptions(
                            args[0] as UTSJSONObject
                        )
                    )
                    return@registerUTSMethod Unit
                }
                if (numberEquals(methodId, 6)) {
                    if (args.size != 1) {
                        throw UTSError("onLocationChange parameters length error, got ${(args.size)} parameters")
                    }
                    // Unlike the start and stop calls, the value returned by onLocationChange is
                    // passed back to script.
                    return@registerUTSMethod onLocationChange(
                        ((args[0] as UTSCallback).fnJS ?: run {
                            // Runs only when fnJS is still null. The new wrapper forwards each
                            // GetLocationSuccess to the script callback, and it is stored so the
                            // next call with this callback object finds it instead of creating
                            // another.
                            val fn = fun(res: GetLocationSuccess) {
                                (args[0] as UTSCallback).invoke(res)
                            }
                            (args[0] as UTSCallback).fnJS = fn
                            fn
                        }) as (res: GetLocationSuccess) -> Unit
                    )
                }
                if (numberEquals(methodId, 7)) {
                    // Accepts zero or one argument. With zero, or an explicit null,
                    // offLocationChange receives null. With a callback, it receives the cached
                    // wrapper. Anything else is cast to Number. Three or more arguments throw.
                    return@registerUTSMethod when ((args.size)) {
                        0 ->
                            offLocationChange(null)
                        1 ->
                            offLocationChange(
                                // the argument is either the registered callback or the listener id
                                if (args[0] == null)
                                    null
                                else if (args[0] is UTSCallback)
                                    ((args[0] as UTSCallback).fnJS ?: run {
                                        // If the same callback object was earlier passed to
                                        // onLocationChange, fnJS already holds that wrapper. In
                                        // that case offLocationChange receives the very same
                                        // function instance, not a new one.
                                        val fn = fun(res: GetLocationSuccess) {
                                            (args[0] as UTSCallback).invoke(res)
                                        }
                                        (args[0] as UTSCallback).fnJS = fn
                                        fn
                                    }) as (res: GetLocationSuccess) -> Unit
                                else
                                    args[0] as Number
                            )

                        else ->
                            throw UTSError("offLocationChange parameters length error, got ${(args.size)} parameters")
                    }
                }
                // Mirrors id 6, but the wrapper's parameter is an IGetLocationFail instead of a
                // GetLocationSuccess.
                if (numberEquals(methodId, 8)) {
                    if (args.size != 1) {
                        throw UTSError("onLocationChangeError parameters length error, got ${(args.size)} parameters")
                    }
                    // The value returned by onLocationChangeError is passed back to script, as for
                    // id 6.
                    return@registerUTSMethod onLocationChangeError(
                        ((args[0] as UTSCallback).fnJS ?: run {
                            // Cached in fnJS on first use, so passing the same callback object to
                            // id 9 later hands over the identical function.
                            val fn = fun(listener: IGetLocationFail) {
                                (args[0] as UTSCallback).invoke(listener)
                            }
                            (args[0] as UTSCallback).fnJS = fn
                            fn
                        }) as (listener: IGetLocationFail) -> Unit
                    )
                }
                if (numberEquals(methodId, 9)) {
                    // Same argument rules as id 7: none, null, a callback, or a Number, with two
                    // or more arguments rejected.
                    return@registerUTSMethod when ((args.size)) {
                        0 ->
                            offLocationChangeError(null)
                        1 ->
                            offLocationChangeError(
                                if (args[0] == null)
                                    null
                                else if (args[0] is UTSCallback)
                                    ((args[0] as UTSCallback).fnJS ?: run {
                                        // Reuses the wrapper stored by id 8 when the same callback
                                        // object is given. Otherwise it creates and stores one
                                        // here.
                                        val fn = fun(listener: IGetLocationFail) {
                                            (args[0] as UTSCallback).invoke(listener)
                                        }
                                        (args[0] as UTSCallback).fnJS = fn
                                        fn
                                    }) as (listener: IGetLocationFail) -> Unit
                                else
                                    args[0] as Number
                            )

                        else ->
                            throw UTSError("offLocationChangeError parameters length error, got ${(args.size)} parameters")
                    }
                }
                // Reached only when no id from 0 to 9 matched. toString(10) writes the id in base
                // 10, so methodId 12 gives "methodId 12 not found in module _uni-location".
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-location")
            }
            )
        }

        /**
         * Reads only the success, fail and complete keys. Any other key in the object is ignored.
         */
        fun createUTSStopLocationUpdateOptions(
            options: UTSJSONObject
        ): StopLocationUpdateOptions {
            // A callback is built only when the key is present and its value is non-null. A
            // missing key and an explicit null both leave success as null.
            val success: ((result: StopLocationUpdateSuccess) -> Unit)? =
                if (options.hasOwnProperty("success") && options.get("success") != null)
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: StopLocationUpdateSuccess) {
                            (options.get("success") as UTSCallback).invoke(result)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: StopLocationUpdateSuccess) -> Unit
                else
                    null
            // Fail callbacks in every options type take an IGetLocationFail, so failures share one
            // result type.
            val fail: ((result: IGetLocationFail) -> Unit)? =
                if (options.hasOwnProperty("fail") && options.get("fail") != null)
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: IGetLocationFail) {
                            (options.get("fail") as UTSCallback).invoke(result)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: IGetLocationFail) -> Unit
                else
                    null
            // complete takes Any, so the same wrapper form serves whatever result type the caller
            // passes, success or failure.
            val complete: ((result: Any) -> Unit)? =
                if (options.hasOwnProperty("complete") && options.get("complete") != null)
                    ((options.get("complete") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: Any) {
                            (options.get("complete") as UTSCallback).invoke(result)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: Any) -> Unit
                else
                    null
            // Arguments are positional and must stay in the constructor's order: success, fail,
            // complete.
            return StopLocationUpdateOptions(
                success,
                fail,
                complete,
            )
        }

        fun createUTSStartLocationUpdateOptions(
            options: UTSJSONObject
        ): StartLocationUpdateOptions {
            // A null value passes the nullable cast. A value of another type, such as a number for
            // provider, throws ClassCastException.
            val provider: String? = options.get("provider") as String?
            val type: String? = options.get("type") as String?
            val success: ((result: StartLocationUpdateSuccess) -> Unit)? =
                if (options.hasOwnProperty("success") && options.get("success") != null)
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: StartLocationUpdateSuccess) {
                            (options.get("success") as UTSCallback).invoke(result)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: StartLocationUpdateSuccess) -> Unit
                else
                    null
            val fail: ((result: IGetLocationFail) -> Unit)? =
                if (options.hasOwnProperty("fail") && options.get("fail") != null)
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: IGetLocationFail) {
                            (options.get("fail") as UTSCallback).invoke(result)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: IGetLocationFail) -> Unit
                else
                    null
            val complete: ((result: Any) -> Unit)? =
                if (options.hasOwnProperty("complete") && options.get("complete") != null)
                    ((options.get("complete") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: Any) {
                            (options.get("complete") as UTSCallback).invoke(result)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: Any) -> Unit
                else
                    null
            // Positional order: provider, type, success, fail, complete.
            return StartLocationUpdateOptions(
                provider,
                type,
                success,
                fail,
                complete,
            )
        }

        /**
         * Field-for-field the same as createUTSStartLocationUpdateOptions, but it builds
         * StartLocationUpdateBackgroundOptions.
         */
        fun createUTSStartLocationUpdateBackgroundOptions(
            options: UTSJSONObject
        ): StartLocationUpdateBackgroundOptions {
            val provider: String? = options.get("provider") as String?
            val type: String? = options.get("type") as String?
            val success: ((result: StartLocationUpdateSuccess) -> Unit)? =
                if (options.hasOwnProperty("success") && options.get("success") != null)
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: StartLocationUpdateSuccess) {
                            (options.get("success") as UTSCallback).invoke(result)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: StartLocationUpdateSuccess) -> Unit
                else
                    null
            val fail: ((result: IGetLocationFail) -> Unit)? =
                if (options.hasOwnProperty("fail") && options.get("fail") != null)
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: IGetLocationFail) {
                            (options.get("fail") as UTSCallback).invoke(result)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: IGetLocationFail) -> Unit
                else
                    null
            val complete: ((result: Any) -> Unit)? =
                if (options.hasOwnProperty("complete") && options.get("complete") != null)
                    ((options.get("complete") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: Any) {
                            (options.get("complete") as UTSCallback).invoke(result)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: Any) -> Unit
                else
                    null
            // Positional order matches the foreground helper: provider, type, success, fail,
            // complete.
            return StartLocationUpdateBackgroundOptions(
                provider,
                type,
                success,
                fail,
                complete,
            )
        }

        /**
         * Builds the richest options type: two strings, two flags, one number, one more flag and
         * three callbacks.
         */
        fun createUTSGetLocationOptions(
            options: UTSJSONObject
        ): GetLocationOptions {
            val provider: String? = options.get("provider") as String?
            val type: String? = options.get("type") as String?
            val altitude: Boolean? = options.get("altitude") as Boolean?
            val geocode: Boolean? = options.get("geocode") as Boolean?
            val highAccuracyExpireTime: Number? =
                options.get("highAccuracyExpireTime") as Number?
            val isHighAccuracy: Boolean? =
                options.get("isHighAccuracy") as Boolean?
            val success: ((result: GetLocationSuccess) -> Unit)? =
                if (options.hasOwnProperty("success") && options.get("success") != null)
                    ((options.get("success") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: GetLocationSuccess) {
                            (options.get("success") as UTSCallback).invoke(result)
                        }
                        (options.get("success") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: GetLocationSuccess) -> Unit
                else
                    null
            val fail: ((result: IGetLocationFail) -> Unit)? =
                if (options.hasOwnProperty("fail") && options.get("fail") != null)
                    ((options.get("fail") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: IGetLocationFail) {
                            (options.get("fail") as UTSCallback).invoke(result)
                        }
                        (options.get("fail") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: IGetLocationFail) -> Unit
                else
                    null
            // The complete wrapper is cached like the others, so one callback object used as
            // complete in several calls keeps a single wrapper.
            val complete: ((result: Any) -> Unit)? =
                if (options.hasOwnProperty("complete") && options.get("complete") != null)
                    ((options.get("complete") as UTSCallback).fnJS ?: run {
                        val fn = fun(result: Any) {
                            (options.get("complete") as UTSCallback).invoke(result)
                        }
                        (options.get("complete") as UTSCallback).fnJS = fn
                        fn
                    }) as (result: Any) -> Unit
                else
                    null
            // Nine positional arguments. Their order must match GetLocationOptions exactly, since
            // swapping two of the same type, such as altitude and geocode, would still compile.
            return GetLocationOptions(
                provider,
                type,
                altitude,
                geocode,
                highAccuracyExpireTime,
                isHighAccuracy,
                success,
                fail,
                complete,
            )
        }
    }
}
