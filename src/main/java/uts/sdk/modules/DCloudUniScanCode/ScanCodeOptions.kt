/*
 * Carries a scan request: an onlyFromCamera switch, a scanType list, and success, fail and
 * complete callbacks.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ScanCodeOptions(
	open var onlyFromCamera: Boolean? = null,
	open var scanType: UTSArray<String>? = null,
	open var success: ((res: ScanCodeSuccess) -> Unit)? = null,
	open var fail: ((res: ScanCodeFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
