package uts.sdk.modules.DCloudUniOpenLocation

/**
 * Success result whose errMsg defaults to "openLocation:ok" when none is given.
 */
open class OpenLocationSuccessImpl(errMsg: String = "openLocation:ok"): OpenLocationSuccess {
    open override lateinit var errMsg: String
    init {
        this.errMsg = errMsg;
    }
}
