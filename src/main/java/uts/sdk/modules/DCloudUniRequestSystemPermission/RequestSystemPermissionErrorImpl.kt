/*
 * Builds a permission error with a fixed subject and the given code, and looks up its message in
 * RequestSystemPermissionUniErrors. A code missing from that map gets an empty message.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uniapp.UniError

open class RequestSystemPermissionErrorImpl(errCode: Number): UniError(), RequestSystemPermissionFail {
    init {
        errSubject = "uni-requestSystemPermission"
        this.errCode = errCode;
        val errMsg = RequestSystemPermissionUniErrors[errCode]
        if (errMsg != null) {
            this.errMsg = errMsg
        } else {
            this.errMsg = ""
        }
    }
}
