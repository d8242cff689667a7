/*
 * Result contract passed to success and complete, carrying the granted, denied and
 * do-not-ask-again permission lists.
 */
package uts.sdk.modules.DCloudUniRequestSystemPermission

import io.dcloud.uts.UTSArray

interface RequestSystemPermissionSuccess {
	/**
    * <p>用户允许授权的权限列表，如果没有授权的权限，这里是空数组。</p>
    */
	var grantedList: UTSArray<String>
	
	/**
	* <p>用户未允许授权的权限列表，如果全部授权了，这里是空数组。</p>
	*/
	var deniedList: UTSArray<String>
	
	/**
	* <p>用户不允许且勾选下次不再提示的权限列表，如果全部授权了，或者没有勾选不再询问，这里是空数组。</p>
	*/
	var doNotAskAgainList: UTSArray<String>
}
