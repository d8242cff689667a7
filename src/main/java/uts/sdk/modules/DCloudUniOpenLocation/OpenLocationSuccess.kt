package uts.sdk.modules.DCloudUniOpenLocation

/**
 * Result type passed to openLocation success callbacks, carrying only errMsg.
 */
interface OpenLocationSuccess {
    var errMsg: String;
}
