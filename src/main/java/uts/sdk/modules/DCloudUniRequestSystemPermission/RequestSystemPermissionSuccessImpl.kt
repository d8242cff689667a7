/*
 * Holds the three lists given to its constructor. The fields start as empty arrays, and init then
 * replaces them with the passed arrays, so the result shares those array instances rather than
 * copies.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uts.UTSArray

open class RequestSystemPermissionSuccessImpl(
	grantedList: UTSArray<String>,
	deniedList: UTSArray<String>,
	doNotAskAgainList: UTSArray<String>
): RequestSystemPermissionSuccess {
	override var grantedList: UTSArray<String> = UTSArray()
	override var deniedList: UTSArray<String> = UTSArray()
	override var doNotAskAgainList: UTSArray<String> = UTSArray()
	
	init {
		this.grantedList = grantedList
		this.deniedList = deniedList
		this.doNotAskAgainList = doNotAskAgainList
	}
}
