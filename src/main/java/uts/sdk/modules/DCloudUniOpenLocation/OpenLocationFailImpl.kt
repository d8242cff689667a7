/*
 * Builds an OpenLocationFail whose errMsg is looked up in uniErrors by code, falling back to an
 * empty string.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import io.dcloud.uniapp.UniError

open class OpenLocationFailImpl(errCode: Number): UniError(), OpenLocationFail {
    override lateinit var errCode: Number;
    init {
        errSubject = uniErrorSubject
        this.errCode = errCode;
        this.errMsg = (uniErrors.get(errCode) as String?)
            ?: ""
    }
}
