// Stand-in for the runtime host's thread helper (io.dcloud.uniappxv.utils.ThreadManager).
package io.dcloud.uniappxv.utils

import android.os.Looper

object ThreadManager {
    /** Throws unless called on the main (UI) thread. */
    fun checkUIThread(method: String) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "$method must be called on the UI thread" }
    }
}
