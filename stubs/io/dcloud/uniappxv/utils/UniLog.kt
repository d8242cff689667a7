// Stand-in for the runtime host's logger (io.dcloud.uniappxv.utils.UniLog), over android.util.Log.
package io.dcloud.uniappxv.utils

import android.util.Log

object UniLog {
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
