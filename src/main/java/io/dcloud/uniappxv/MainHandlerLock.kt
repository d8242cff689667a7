package io.dcloud.uniappxv

import android.os.Handler
import android.os.Looper

/** Guards the task posted to the main thread: a task runs only while enabled and in its generation. */
internal object MainHandlerLock {
    val lock = Any()
    @Volatile
    var enabled = true
    /**
     * Only enabled is volatile; the other fields rely on lock for access across threads.
     */
    var generation = 0
    var pendingTask: Runnable? = null
    val handler by lazy { Handler(Looper.getMainLooper()) }
}
