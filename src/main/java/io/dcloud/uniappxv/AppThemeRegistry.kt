package io.dcloud.uniappxv

import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.ConcurrentHashMap

/** Theme listeners of each app by app id, each keyed by listener id, and the theme each app shows. */
internal object AppThemeRegistry {
    /**
     * Only the outer maps are concurrent; the inner maps are whatever callers store.
     */
    val osThemeChangeListeners = ConcurrentHashMap<String, MutableMap<Int, (UTSJSONObject) -> Unit>>()
    val appThemeChangeListeners = ConcurrentHashMap<String, MutableMap<Int, (UTSJSONObject) -> Unit>>()
    val appThemes = ConcurrentHashMap<String, String>()

    /** An app that follows the system takes the runtime's current theme. */
    fun syncAppTheme(runtime: AppRuntime) {
        // Overwrites any theme the app had before.
        appThemes[runtime.appIdStr] = runtime.currentTheme
    }
}
