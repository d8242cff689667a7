// Stand-in for the dialog-page module's types (uts.sdk.modules.DCloudUniDialogPage).
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.runtime.UniPage

class OpenDialogPageOptions(
	val url: String,
	val animationType: String? = null,
	val animationDuration: Number? = null,
	val disableEscBack: Boolean? = null,
	val parentPage: UniPage? = null,
	val triggerParentHide: Boolean? = null,
	val success: ((res: Any) -> Unit)? = null,
	val fail: ((res: OpenDialogPageFail) -> Unit)? = null
)

class OpenDialogPageFail(errMsg: String) : UniError() {
	init {
		this.errMsg = errMsg
	}
}
