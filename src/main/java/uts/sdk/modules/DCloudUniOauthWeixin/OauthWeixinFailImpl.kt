/*
 * Builds a failure that joins the table text for its code with an optional extra reason.
 */
package uts.sdk.modules.DCloudUniOauthWeixin

import io.dcloud.uniapp.UniError
import uts.sdk.modules.DCloudUniOauth.IOauthFail

open class OauthWeixinFailImpl: UniError, IOauthFail {
    constructor(errCode: Number, errMsg: String? = null) {
        this.errSubject = OauthWeixinUniErrorSubject;
        this.errCode = errCode;
        var errMsgFromMap = OauthWeixinUniErrors.get(errCode) ?: "";

        if (errMsg != null) {
            // E.g. code 1310509 with reason "x" gives "用户取消登录, the reason: x"; a code not in the
            // table gives just "x".
            this.errMsg = if (errMsgFromMap.length > 0) {
                "$errMsgFromMap, the reason: $errMsg"
            } else {
                "$errMsg"
            }
        } else {
            this.errMsg = errMsgFromMap;
        }
    }
}
