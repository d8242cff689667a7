package io.dcloud.uniappxv

import android.app.Application
import android.os.Handler
import android.os.Looper
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uts.UTSAndroid

/**
 * The process-wide host of the runtimes; the start sets the application before any runtime exists.
 */
internal object HostEngine {
    lateinit var application: Application

    /** The restart whose native teardown has started most recently. */
    @Volatile
    var restartInTeardown: Long? = null

    /** The teardown runs on the caller's turn of the main looper; the app starts again after it. */
    fun onRuntimeRestartNativeTeardownStarted(restartId: Long) {
        // Only the latest restart starts the runtime. If another teardown starts before this post
        // runs, the older post sees a different id and does nothing.
        restartInTeardown = restartId
        Handler(Looper.getMainLooper()).post {
            if (restartInTeardown == restartId) {
                restartInTeardown = null
                (UTSAndroid.getUniActivity() as? AppLaunchActivity)?.startRuntime()
            }
        }
    }
}
