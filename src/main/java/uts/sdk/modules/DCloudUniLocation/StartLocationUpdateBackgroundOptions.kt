/*
 * Carries the provider, the coordinate type and the callbacks for starting background updates;
 * success gets a StartLocationUpdateSuccess and fail an IGetLocationFail.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSObject

open class StartLocationUpdateBackgroundOptions(
	open var provider: String? = null,
	open var type: String? = null,
	open var success: ((result: StartLocationUpdateSuccess) -> Unit)? = null,
	open var fail: ((result: IGetLocationFail) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null
): UTSObject()
