/*
 * Builds a map error from its code, taking the message from MapUniErrors or using an empty one
 * when the code has none.
 */
package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniapp.UniError

open class MapContextFailImpl(errCode: Number) : UniError() {
	init {
		errSubject = UniMapErrorSubject
		this.errCode = errCode
		errMsg = MapUniErrors.get(errCode) ?: ""
	}
}
