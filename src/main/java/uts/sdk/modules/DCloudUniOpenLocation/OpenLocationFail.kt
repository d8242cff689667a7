/*
 * Error type passed to openLocation fail callbacks, with a numeric errCode.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import io.dcloud.uniapp.IUniError

interface OpenLocationFail: IUniError {
    override var errCode: Number
}
