/*
 * permissions is required and non-null. success, fail and complete default to null, and
 * notifySuccess and notifyFail then skip them.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RequestSystemPermissionOptions (
	@JsonNotNull var permissions: UTSArray<String>,
	
	open var success: ((result: RequestSystemPermissionSuccess) -> Unit)? = null,
	
	open var fail: ((result: RequestSystemPermissionFail) -> Unit)? = null,
	
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
