/*
 * Carries one location request: provider and coordinate type, altitude, geocode and isHighAccuracy
 * switches with highAccuracyExpireTime, and success, fail and complete callbacks. complete is
 * typed Any because it can receive either result.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.UTSObject

open class GetLocationOptions(
	open var provider: String? = null,
	open var type: String? = null,
	open var altitude: Boolean? = null,
	open var geocode: Boolean? = null,
	open var highAccuracyExpireTime: Number? = null,
	open var isHighAccuracy: Boolean? = null,
	open var success: ((result: GetLocationSuccess) -> Unit)? = null,
	open var fail: ((result: IGetLocationFail) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null
): UTSObject()
