/*
 * Builds a location error from its code, taking the message from LocationUniErrors and using an
 * empty message for a code that has no entry.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uniapp.UniError

open class GetLocationFailImpl(errCode: Number): UniError(), IGetLocationFail {
	init {
		errSubject = LocationUniErrorSubject
		this.errCode = errCode
		errMsg = LocationUniErrors.get(errCode) ?: ""
	}
}
