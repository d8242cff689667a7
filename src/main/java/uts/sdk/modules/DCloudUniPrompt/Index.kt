/*
 * Shows a toast and reports success as soon as it is shown, first cancelling any earlier toast
 * held in toast. A duration over 2000 ms selects the long length and anything else the short one.
 * An image path or a known icon name puts a picture above the title in a custom view, and position
 * sets the gravity.
 */
package uts.sdk.modules.DCloudUniPrompt

import android.graphics.BitmapFactory
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.dcloud.uts.UTSAndroid

private var toast: Toast? = null

val showToast = fun(options: ShowToastOptions) {
	hideToast()
	// Falls back to the application context when no activity is available.
	val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()!!
	// The duration defaults to 1500, which is short; 2500 is long, and exactly 2000 is still
	// short.
	val shown = Toast.makeText(context, options.title, if ((options.duration ?: 1500).toInt() > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
	// decodeFile returns null for a path it cannot decode, and the icon is used in that case.
	val image = options.image?.let { BitmapFactory.decodeFile(UTSAndroid.convert2AbsFullPath(it)) }
	// A missing icon means success, while an unknown name maps to 0, which leaves a plain text
	// toast unless an image was given.
	val icon = when (options.icon ?: "success") {
		"success" -> android.R.drawable.checkbox_on_background
		"error", "fail" -> android.R.drawable.ic_delete
		"exception" -> android.R.drawable.ic_dialog_alert
		"loading" -> android.R.drawable.ic_popup_sync
		else -> 0
	}
	// The custom layout is built only when there is a picture to show, so a text-only toast keeps
	// the platform's view.
	if (image != null || icon != 0) {
		val layout = LinearLayout(context)
		layout.orientation = LinearLayout.VERTICAL
		layout.gravity = Gravity.CENTER
		val view = ImageView(context)
		if (image != null) view.setImageBitmap(image) else view.setImageResource(icon)
		layout.addView(view)
		layout.addView(TextView(context).also { it.text = options.title })
		shown.view = layout
	}
	// A null or unrecognised position keeps the toast's default placement.
	when (options.position) {
		"top" -> shown.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
		"center" -> shown.setGravity(Gravity.CENTER, 0, 0)
		"bottom" -> shown.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
	}
	shown.show()
	toast = shown
	val res = ShowToastSuccess()
	options.success?.invoke(res)
	options.complete?.invoke(res)
}

val hideToast = fun() {
	toast?.cancel()
	toast = null
}
