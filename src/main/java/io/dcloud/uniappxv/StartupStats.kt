package io.dcloud.uniappxv

import android.os.Process
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/** Startup times on the elapsed-realtime clock, in milliseconds. */
internal object StartupStats {
    /** When the process started. */
    val startTime: Long = Process.getStartElapsedRealtime()
    /**
     * getOrPut on a ConcurrentHashMap keeps only one Record per app, even under a race.
     */
    val records = ConcurrentHashMap<String, Record>()

    /** The app's record; the first request marks its startup finished. */
    fun recordFor(appId: String): Record = records.getOrPut(appId) { Record(SystemClock.elapsedRealtime()) }

    /**
     * finishTime minus startTime is the startup duration in milliseconds.
     */
    class Record(val finishTime: Long)
}
