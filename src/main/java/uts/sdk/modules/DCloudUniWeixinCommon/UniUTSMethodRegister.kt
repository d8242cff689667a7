/*
 * Registers one dispatcher with UTSBridge under the name "_uni-weixin-common". The dispatcher
 * turns a numeric method id and an argument array into either a new WXEntryActivity or a call on
 * an existing one. Wrong argument counts and unknown ids raise UTSError.
 */
package uts.sdk.modules.DCloudUniWeixinCommon

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

@Suppress("DEPRECATION")
public open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            // Method ids: 0 creates a WXEntryActivity, 1 forwards onResp, 2 forwards onReq
            UTSBridge.registerUTSMethod("_uni-weixin-common") { methodId: Number, args: Array<out Any?> ->
                if (numberEquals(methodId, 0)) {
                    if (args.size != 0) throw UTSError("WXEntryActivity.constructor parameters length error, got " + args.size + " parameters")
                    // The new instance goes to the bridge, and the caller gets whatever that
                    // registration returns.
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(WXEntryActivity())
                }
                if (numberEquals(methodId, 1)) {
                    // Index 0 holds the target instance, so the message counts only the real
                    // parameters; with 3 args it reports "got 2 parameters".
                    if (args.size != 2) throw UTSError("WXEntryActivity.onResp parameters length error, got " + (args.size - 1) + " parameters")
                    // A wrong type here fails the cast with ClassCastException, not UTSError.
                    val instanceObj: WXEntryActivity = args[0] as WXEntryActivity
                    val resp: BaseResp = args[1] as BaseResp
                    return@registerUTSMethod instanceObj.onResp(resp)
                }
                if (numberEquals(methodId, 2)) {
                    if (args.size != 2) throw UTSError("WXEntryActivity.onReq parameters length error, got " + (args.size - 1) + " parameters")
                    val instanceObj: WXEntryActivity = args[0] as WXEntryActivity
                    val req: BaseReq = args[1] as BaseReq
                    return@registerUTSMethod instanceObj.onReq(req)
                }
                // Reached for any id other than 0, 1 or 2, and prints the id in base 10.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-weixin-common")
            }
        }
    }
}
