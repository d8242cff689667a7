/*
 * Carries only success, fail and complete callbacks, because a stop request takes no other
 * arguments.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSObject

open class StopLocationUpdateOptions(
	open var success: ((result: StopLocationUpdateSuccess) -> Unit)? = null,
	open var fail: ((result: IGetLocationFail) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null
): UTSObject()
