/*
 * Shows itemList in a dialog and reports the outcome through the options' callbacks: a tapped item
 * sends its index to success and then complete, and any dismissal without a tap sends a cancel
 * error to fail and then complete. The last dialog is kept in sheet so that hideActionSheet can
 * dismiss it.
 */
package uts.sdk.modules.DCloudUniActionSheet

import android.app.AlertDialog
import io.dcloud.uts.UTSAndroid

private var sheet: AlertDialog? = null

val showActionSheet = fun(options: ShowActionSheetOptions) {
    val activity = UTSAndroid.getUniActivity()!!
    // An item click also dismisses the dialog, which runs the dismiss listener, so this flag is
    // set first to keep a tap from also being reported as a cancel.
    var tapped = false
    sheet = AlertDialog.Builder(activity)
        .setTitle(options.title)
        .setItems(options.itemList.toTypedArray()) { _, index ->
            tapped = true
            val res = ShowActionSheetSuccessImpl(index)
            options.success?.invoke(res)
            options.complete?.invoke(res)
        }
        .setNegativeButton(options.cancelText ?: activity.getString(android.R.string.cancel), null)
        .setOnDismissListener {
            if (!tapped) {
                val err = ShowActionSheetFailImpl()
                options.fail?.invoke(err)
                options.complete?.invoke(err)
            }
        }
        .show()
}

val hideActionSheet = fun() {
    sheet?.dismiss()
    sheet = null
}
