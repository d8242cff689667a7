/*
 * Failure type passed to fail callbacks, redeclaring errCode as a settable Number.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uniapp.IUniError

interface RequestSystemPermissionFail: IUniError {
	override var errCode: Number
}
