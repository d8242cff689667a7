/*
 * Declares showToast's options, its success result whose errMsg defaults to an ok message, and
 * IPromptError, the type declared for fail. complete takes Any so it can receive either result.
 */
package uts.sdk.modules.DCloudUniPrompt

import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSObject

open class ShowToastOptions(
	open var title: String,
	open var icon: String? = null,
	open var image: String? = null,
	open var mask: Boolean? = null,
	open var duration: Number? = null,
	open var position: String? = null,
	open var success: ((res: ShowToastSuccess) -> Unit)? = null,
	open var fail: ((res: IPromptError) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()

open class ShowToastSuccess(open var errMsg: String = "showToast:ok")

interface IPromptError : IUniError
