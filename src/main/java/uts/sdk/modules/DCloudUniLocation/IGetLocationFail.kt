/*
 * Narrows IUniError for location failures, redeclaring errCode as a Number.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uniapp.IUniError

interface IGetLocationFail: IUniError {
	override var errCode: Number
}
