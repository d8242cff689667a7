/*
 * Registers the _uni-prompt bridge handler, which turns numbered method calls from script into
 * showToast and hideToast calls. For showToast, createUTSShowToastOptions converts the raw
 * UTSJSONObject into ShowToastOptions. It reads each field with a cast and wraps any success, fail
 * or complete UTSCallback in a Kotlin function. registerUTSMethod has to run before the bridge can
 * route calls for this module.
 */
package uts.sdk.modules.DCloudUniPrompt

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun createUTSShowToastOptions(options:UTSJSONObject):ShowToastOptions {
			// title is required: a missing or non-string value makes this cast throw, while the
			// other fields use nullable casts and may be absent.
			val title = options.get("title") as String
			val icon = options.get("icon") as String?
			val image = options.get("image") as String?
			val mask = options.get("mask") as Boolean?
			val duration = options.get("duration") as Number?
			val position = options.get("position") as String?
			var success: ((res: ShowToastSuccess) -> Unit)? = null
			var fail: ((res: IPromptError) -> Unit)? = null
			var complete: ((res: Any) -> Unit)? = null
			// The wrapper is cached on the callback so repeated calls reuse the same function
			if (options.hasOwnProperty("success") && options.get("success") != null) {
				val successCallback = options.get("success") as UTSCallback
				if (successCallback.fnJS == null) {
					val successFn: (res: ShowToastSuccess) -> Unit = { result ->
						(options.get("success") as UTSCallback).invoke(result)
					}
					successCallback.fnJS = successFn
				}
				success = successCallback.fnJS as (res: ShowToastSuccess) -> Unit
			}
			if (options.hasOwnProperty("fail") && options.get("fail") != null) {
				val failCallback = options.get("fail") as UTSCallback
				if (failCallback.fnJS == null) {
					val failFn: (res: IPromptError) -> Unit = { result ->
						(options.get("fail") as UTSCallback).invoke(result)
					}
					failCallback.fnJS = failFn
				}
				fail = failCallback.fnJS as (res: IPromptError) -> Unit
			}
			if (options.hasOwnProperty("complete") && options.get("complete") != null) {
				val completeCallback = options.get("complete") as UTSCallback
				if (completeCallback.fnJS == null) {
					val completeFn: (res: Any) -> Unit = { result ->
						(options.get("complete") as UTSCallback).invoke(result)
					}
					completeCallback.fnJS = completeFn
				}
				complete = completeCallback.fnJS as (res: Any) -> Unit
			}
			return ShowToastOptions(title, icon, image, mask, duration, position, success, fail, complete)
		}
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("_uni-prompt", { methodId:Number, args:Array<Any?> ->
				if (numberEquals(methodId, 0)) {
					if (args.size != 1) {
						throw UTSError("showToast parameters length error, got ".plus(args.size).plus(" parameters"))
					}
					showToast(this.createUTSShowToastOptions(args[0] as UTSJSONObject))
					return@registerUTSMethod Unit
				}
				// Method id 1 is hideToast and takes no arguments.
				if (numberEquals(methodId, 1)) {
					if (args.size != 0) {
						throw UTSError("hideToast parameters length error, got ".plus(args.size).plus(" parameters"))
					}
					hideToast()
					return@registerUTSMethod Unit
				}
				// Any other id, such as 2, throws, with the id written in base 10.
				throw UTSError("methodId ".plus(methodId.toString(10)).plus(" not found in module _uni-prompt"))
			})
		}
	}
}
