// Stand-in for the app API's openDialogPage: page rendering is the engine's, so opening records the page URL.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageFail
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageOptions

/** URLs of the dialog pages opened, oldest first. */
val openedDialogPageUrls = ArrayList<String>()

fun openDialogPage(options: OpenDialogPageOptions) {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null || activity.isFinishing) {
		options.fail?.invoke(OpenDialogPageFail("openDialogPage:fail no running activity"))
		return
	}
	openedDialogPageUrls.add(options.url)
	options.success?.invoke(_uO("errMsg" to "openDialogPage:ok"))
}
