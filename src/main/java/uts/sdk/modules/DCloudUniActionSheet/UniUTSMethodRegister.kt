/*
 * Turns bridge arguments from the JavaScript side into Kotlin objects for the action sheet module
 * and routes numbered calls to field accessors, constructors and the show and hide functions.
 * createUTSShowActionSheetOptions reads a UTSJSONObject into ShowActionSheetOptions, calling
 * createUTSPopover for the nested popover object and wrapping each UTSCallback as a typed Kotlin
 * function. The handler in registerUTSMethod is registered under "_uni-actionSheet", so calls on
 * that module reach it only after registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {

    companion object {

     /**
      * Each of top, left, width and height is cast straight to Number, so a value of another type
      * makes the cast throw instead of falling back to a default.
      */
     fun createUTSPopover(options: UTSJSONObject): Popover {
        return Popover(options.get("top")as Number, options.get("left")as Number, options.get("width")as Number, options.get("height")as Number)
     }

     fun createUTSShowActionSheetOptions(options: UTSJSONObject): ShowActionSheetOptions {
        // Arguments are passed by position, so their order must match the ShowActionSheetOptions
        // constructor; itemList is cast to a non-null UTSArray, while popover is converted only
        // when the key exists and its value is not null.
        return ShowActionSheetOptions(options.get("title")as String?, options.get("alertText")as String?, options.get("itemList")as UTSArray<String>, options.get("itemColor")as String?, if(options.hasOwnProperty("popover") && options.get("popover") != null){
            createUTSPopover(options.get("popover")as UTSJSONObject)
        } else {
            null
        }, options.get("titleColor")as String?, options.get("cancelText")as String?, options.get("cancelColor")as String?, options.get("backgroundColor")as String?, if(options.hasOwnProperty("success") && options.get("success") != null){
            ((options.get("success") as UTSCallback).fnJS ?: fun(result: ShowActionSheetSuccess): Unit{
                (options.get("success") as UTSCallback).invoke(result);
            }.also {
                (options.get("success") as UTSCallback).fnJS = it
            }) as (result: ShowActionSheetSuccess) -> Unit
        } else {
            // A success callback reuses the function cached in its fnJS, or builds one that
            // forwards to invoke and stores it there, so converting the same callback twice yields
            // the same function; fail and complete below follow the same pattern.
            null
        }, if(options.hasOwnProperty("fail") && options.get("fail") != null){
            ((options.get("fail") as UTSCallback).fnJS ?: fun(result: ShowActionSheetFail): Unit{
                (options.get("fail") as UTSCallback).invoke(result);
            }.also {
                (options.get("fail") as UTSCallback).fnJS = it
            }) as (result: ShowActionSheetFail) -> Unit
        } else {
            null
        }, if(options.hasOwnProperty("complete") && options.get("complete") != null){
            ((options.get("complete") as UTSCallback).fnJS ?: fun(result: Any): Unit{
                (options.get("complete") as UTSCallback).invoke(result);
            }.also {
                (options.get("complete") as UTSCallback).fnJS = it
            }) as (result: Any) -> Unit
        } else {
            null
        });
     }

     // Dispatches bridge calls for this module by their numeric method id.
     fun registerUTSMethod(){
        UTSBridge.registerUTSMethod("_uni-actionSheet") { methodId, args ->
            if (methodId.numberEquals(0)) {
               val successImpl = args[0] as ShowActionSheetSuccessImpl
               return@registerUTSMethod successImpl.tapIndex
            }
            if (methodId.numberEquals(1)) {
               val successImpl = args[0] as ShowActionSheetSuccessImpl
               successImpl.tapIndex = (args[1] as Number)
               return@registerUTSMethod true
            }
            if (methodId.numberEquals(2)) {
               val successImpl = args[0] as ShowActionSheetSuccessImpl
               return@registerUTSMethod successImpl.errMsg
            }
            if (methodId.numberEquals(3)) {
               val successImpl = args[0] as ShowActionSheetSuccessImpl
               successImpl.errMsg = args[1] as String
               return@registerUTSMethod true
            }
            if (methodId.numberEquals(4)) {
               // Two arguments give (tapIndex, errMsg) and one gives tapIndex alone; the new
               // instance is registered with the bridge, and the result of that registration is
               // returned to the caller.
               when (args.size) {
                  2 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(ShowActionSheetSuccessImpl(args[0] as Number, args[1] as String))
                  1 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(ShowActionSheetSuccessImpl(args[0] as Number))
                  else -> throw UTSError("ShowActionSheetSuccessImpl.constructor parameters length error, got ${args.size} parameters")
               }
            }
            // Ids 5 and 6 read and write errCode on a ShowActionSheetFailImpl, with the same
            // return convention as ids 0 to 3.
            if (methodId.numberEquals(5)) {
               val failImpl = args[0] as ShowActionSheetFailImpl
               return@registerUTSMethod failImpl.errCode
            }
            if (methodId.numberEquals(6)) {
               val failImpl = args[0] as ShowActionSheetFailImpl
               failImpl.errCode = (args[1] as Number)
               return@registerUTSMethod true
            }
            if (methodId.numberEquals(7)) {
               // Unlike the success constructor, this accepts zero, one or two arguments, ordered
               // as (errMsg, errCode).
               when (args.size) {
                  2 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(ShowActionSheetFailImpl(args[0] as String, args[1] as Number))
                  1 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(ShowActionSheetFailImpl(args[0] as String))
                  0 -> return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(ShowActionSheetFailImpl())
                  else -> throw UTSError("ShowActionSheetFailImpl.constructor parameters length error, got ${args.size} parameters")
               }
            }
            if (methodId.numberEquals(8)) {
               // showActionSheet takes exactly one options object, which is converted before the
               // call; a count of 0 or 2 throws.
               if (args.size != 1) {
                  throw UTSError("showActionSheet parameters length error, got ${args.size} parameters")
               } else {
                  showActionSheet(createUTSShowActionSheetOptions(args[0] as UTSJSONObject));
                  return@registerUTSMethod Unit
               }
            }
            if (methodId.numberEquals(9)) {
               // hideActionSheet takes no arguments, so any argument count other than zero is
               // rejected.
               if (args.size != 0) {
                  throw UTSError("hideActionSheet parameters length error, got ${args.size} parameters")
               } else {
                  hideActionSheet();
                  return@registerUTSMethod Unit
               }
            }
            // Any id without a branch above, such as 10, ends here with an error that names that
            // id.
            throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-actionSheet")
        }
     }
   }
}
