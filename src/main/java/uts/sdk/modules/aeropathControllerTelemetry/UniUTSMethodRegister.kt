/*
 * Routes calls from the UTS bridge for module aeropath-controller-telemetry to the module's
 * functions by numeric method ID. Asynchronous methods get a result callback in args[0]. They
 * start the promise, return null at once, and later invoke the callback with either the result and
 * null, or null and the error. Methods 2 and 5 take no callback and return their value directly.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("aeropath-controller-telemetry", fun(method: Number, args: Array<Any?>): Any? {
				if (numberEquals(method, 0)) {
					// The callback in args[0] counts toward args.size, so the message subtracts
					// one to report only the caller's parameters; for example, two args report 1.
					if (args.size != 1) {
						throw UTSError("requestControllerWifiPermission parameters length error, got " + (args.size - 1).toString() + " parameters")
					}
					requestControllerWifiPermission().then(fun(res: Boolean){
						(args[0] as (res: Boolean?, err: Any?) -> Unit).invoke(res, null)
					}).catch(fun(err: Any){
						(args[0] as (res: Boolean?, err: Any?) -> Unit).invoke(null, err)
					})
					return null
				} else if (numberEquals(method, 1)) {
					if (args.size != 1) {
						throw UTSError("getCurrentWifiSsid parameters length error, got " + (args.size - 1).toString() + " parameters")
					}
					getCurrentWifiSsid().then(fun(res: String?){
						(args[0] as (res: String?, err: Any?) -> Unit).invoke(res, null)
					}).catch(fun(err: Any){
						(args[0] as (res: String?, err: Any?) -> Unit).invoke(null, err)
					})
					return null
				} else if (numberEquals(method, 2)) {
					if (args.size != 0) {
						throw UTSError("disconnectControllerTelemetry parameters length error, got " + args.size.toString() + " parameters")
					}
					return disconnectControllerTelemetry()
				} else if (numberEquals(method, 3)) {
					if (args.size != 3) {
						throw UTSError("startCurrentWifiTelemetry parameters length error, got " + (args.size - 1).toString() + " parameters")
					}
					// The slots after the callback hold the config object and the event listener.
					val config = UniUTSMethodRegister.createUTSNativeTelemetryConfig(args[1] as UTSJSONObject)
					// The Kotlin function that wraps the JS callback is stored on the
					// UTSCallback's fnJS, so passing the same callback object again reuses that
					// function instance instead of creating a new one.
					var fnJS = (args[2] as UTSCallback).fnJS
					if (fnJS == null) {
						fnJS = fun(event: NativeTelemetryEvent){
							(args[2] as UTSCallback).invoke(event)
						}
						(args[2] as UTSCallback).fnJS = fnJS
					}
					startCurrentWifiTelemetry(config, fnJS as (arg0: NativeTelemetryEvent) -> Unit).then(fun(res: Unit){
						(args[0] as (res: Unit?, err: Any?) -> Unit).invoke(res, null)
					}).catch(fun(err: Any){
						(args[0] as (res: Unit?, err: Any?) -> Unit).invoke(null, err)
					})
					return null
				} else if (numberEquals(method, 4)) {
					if (args.size != 2) {
						throw UTSError("sendControllerTelemetry parameters length error, got " + (args.size - 1).toString() + " parameters")
					}
					sendControllerTelemetry(args[1] as Uint8Array).then(fun(res: Unit){
						(args[0] as (res: Unit?, err: Any?) -> Unit).invoke(res, null)
					}).catch(fun(err: Any){
						(args[0] as (res: Unit?, err: Any?) -> Unit).invoke(null, err)
					})
					return null
				} else if (numberEquals(method, 5)) {
					if (args.size != 2) {
						// There is no callback slot here, so the message reports args.size
						// unchanged.
						throw UTSError("speakStatusText parameters length error, got " + args.size.toString() + " parameters")
					}
					return speakStatusText(args[0] as String, args[1] as Number)
				} else {
					// Any other ID, such as 6, is rejected with an error rather than ignored.
					throw UTSError("methodId " + method.toString(10) + " not found in module aeropath-controller-telemetry")
				}
			})
		}
		/**
		 * Each of remoteIp, remotePort and localPort must be present with the matching type, or
		 * the cast throws before NativeTelemetryConfig is built.
		 */
		fun createUTSNativeTelemetryConfig(options: UTSJSONObject): NativeTelemetryConfig {
			return NativeTelemetryConfig(
				remoteIp = options.get("remoteIp") as String,
				remotePort = options.get("remotePort") as Number,
				localPort = options.get("localPort") as Number
			)
		}
	}
}
