/*
 * Requests Android runtime permissions through XXPermissions and reports the outcome to the
 * caller's callbacks, while dispatching permission-request events. requestSystemPermission filters
 * the list and fails early when it is empty or no activity is available. Otherwise it splits
 * already-held from outstanding permissions before asking. Results go through notifySuccess or
 * notifyFail, each of which calls complete after success or fail.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals

val RequestSystemPermissionUniErrors: Map<Number, String> = Map(
	_uA(
		_uA(
			1560601,
			"requestSystemPermission:fail permission is empty"
		),
		_uA(
			1560604,
			"requestSystemPermission:fail permission not supported"
		)
	)
)

val requestSystemPermission = fun(options: RequestSystemPermissionOptions) {
	// Entries starting with "ohos." are dropped, so a list made only of such entries ends up empty
	// and fails here.
	val permissions = filterAndroidPermissions(options.permissions)
	if (numberEquals(permissions.length, 0)) {
		notifyFail(
			options,
			RequestSystemPermissionErrorImpl(1560601)
		)
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		// 无法获取 activity 时直接回调错误。
		notifyFail(
			options,
			RequestSystemPermissionErrorImpl(1560604)
		)
		return
	}
	// 派发请求权限事件
	UTSAndroid.dispatchPermissionRequestEvent("request", permissions)
	// 初始成功列表为空
	var grantedList = UTSArray<String>()
	try {
		// 检查哪些权限出现了过度申请
		val permissionList = toPermissionList(permissions)
		// Example: asking for CAMERA and RECORD_AUDIO with CAMERA already held gives deniedList
		// [RECORD_AUDIO], and removeAll leaves permissionList as [CAMERA].
		val deniedList = XXPermissions.getDenied(activity, permissionList)
		permissionList.removeAll(deniedList)
		// 观察是否有权限已拥有
		if (permissionList.size > 0) {
			// 派发已拥有权限事件
			UTSAndroid.dispatchPermissionRequestEvent(
				"complete",
				toPermissionArray(permissionList)
			)
		}
		// 派发已经过度申请权限事件
		UTSAndroid.dispatchPermissionRequestEvent(
			"confirm",
			toPermissionArray(deniedList)
		)
		// 申请权限
		XXPermissions.with(activity)
		.permission(permissions)
		.request(
			object : OnPermissionCallback {
				// 成功申请权限的回调
				override fun onGranted(
					permissions: MutableList<String>,
					allGranted: Boolean
				) {
					// Kept in the outer grantedList so that a later onDenied call reports it;
					// until then that list stays empty.
					grantedList = toPermissionArray(permissions)
					// 创建回调数据
					if (allGranted) {
						// When only some permissions are granted, nothing is reported here;
						// onDenied sends the result instead.
						notifySuccess(
							options,
							grantedList,
							UTSArray(),
							UTSArray()
						)
					}
					UTSAndroid.dispatchPermissionRequestEvent("complete", grantedList)
				}
				// 未全部授权或者申请权限失败的回调
				override fun onDenied(
					permissions: MutableList<String>,
					doNotAskAgain: Boolean
				) {
					// If doNotAskAgain is true, the whole denied list is also passed as
					// doNotAskAgainList, otherwise as an empty array; denials still go to success,
					// not fail.
					val deniedList =  toPermissionArray(permissions)
					// 创建回调数据
					notifySuccess(
						options,
						grantedList,
						deniedList,
						if (doNotAskAgain) deniedList else UTSArray()
					)
					UTSAndroid.dispatchPermissionRequestEvent("complete", deniedList)
				}
			}
		)
	} catch (e : Exception) {
		// Any exception while checking or starting the request is reported with code 1560604.
		notifyFail(
			options,
			RequestSystemPermissionErrorImpl(1560604)
		)
	}
}

fun filterAndroidPermissions(permissions: UTSArray<String>): UTSArray<String> {
	// Example: ["android.permission.CAMERA", "ohos.permission.CAMERA"] becomes
	// ["android.permission.CAMERA"].
	return permissions.filter { permission ->
		!permission.startsWith("ohos.")
	}
}

fun toPermissionArray(permissions: MutableList<String>): UTSArray<String> {
	val array = UTSArray<String>()
	for (permission in permissions) {
		array.push(permission)
	}
	return array
}

/**
 * Builds a new ArrayList, so removeAll in requestSystemPermission leaves the caller's array
 * untouched.
 */
fun toPermissionList(permission: UTSArray<String>): MutableList<String> {
	val permissions: MutableList<String> = ArrayList()
	for (item in permission) {
		permissions.add(item)
	}
	return permissions
}

fun notifySuccess(
	options: RequestSystemPermissionOptions,
	grantedList: UTSArray<String>,
	deniedList: UTSArray<String>,
	doNotAskAgainList: UTSArray<String>
) {
	val result = RequestSystemPermissionSuccessImpl(
		grantedList,
		deniedList,
		doNotAskAgainList
	)
	options.success?.invoke(result)
	options.complete?.invoke(result)
}

fun notifyFail(
	options: RequestSystemPermissionOptions,
	result: RequestSystemPermissionFail
) {
	options.fail?.invoke(result)
	options.complete?.invoke(result)
}
