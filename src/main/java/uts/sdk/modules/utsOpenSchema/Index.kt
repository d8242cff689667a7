/*
 * openSchema opens a URL with an ACTION_VIEW intent from the current activity, and canOpenURL
 * reports whether any installed activity resolves that same intent.
 */
package uts.sdk.modules.utsOpenSchema

import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid

fun openSchema(url: String) {
    UTSAndroid.getUniActivity()!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun canOpenURL(url: String): Boolean {
    return Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(UTSAndroid.getAppContext()!!.packageManager) != null
}
