package io.dcloud.uniappxv

import android.app.Application

/**
 * The process-wide host of the runtimes; the start sets the application before any runtime exists.
 */
internal object HostEngine {
    lateinit var application: Application

    /** The restart whose native teardown has started most recently. */
    @Volatile
    var restartInTeardown: Long? = null

    fun onRuntimeRestartNativeTeardownStarted(restartId: Long) {
        restartInTeardown = restartId
    }
}
