// Stand-in for the runtime host's preferences helper (io.dcloud.uniappxv.utils.SPUtil): strings in the app's
// shared preferences.
package io.dcloud.uniappxv.utils

import android.content.Context
import android.content.SharedPreferences
import io.dcloud.uts.UTSAndroid

object SPUtil {
    private val prefs: SharedPreferences
        get() = UTSAndroid.getAppContext()!!.getSharedPreferences("uniappxv", Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)
}
