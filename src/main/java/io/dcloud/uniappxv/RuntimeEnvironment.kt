package io.dcloud.uniappxv

import android.app.Application
import io.dcloud.uniappxv.runtime.AppConfig

/** Where a runtime runs: the application, its app id and configuration. */
internal class RuntimeEnvironment(val application: Application, val appId: String, val appConfig: AppConfig) {
    /** The folder of the app's native libraries, ending with "/". */
    val nativeLibraryDir: String = application.applicationInfo.nativeLibraryDir + "/"
}
