// Stand-in for the script engine behind the runtime (io.dcloud.uniappxv.bridge.Bridge): it is not rebuilt.
// It keeps which apps it created by id, and calls a module's registered method the way the engine does.
package io.dcloud.uniappxv.bridge

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError

object Bridge {
    private val apps = HashSet<Int>()
    /** The engine's inspector is not rebuilt. */
    fun setV8InspectorEnabled(enabled: Boolean) {}

    /** The theme each app was created with (0 light, 1 dark, 2 auto). */
    val themes = HashMap<Int, Int>()

    /** Creates the app with this id; false if it already runs. */
    fun createApp(runtimeId: Int, nativeLibraryDir: String, isJSEngine: Boolean, loadAppLibrary: Boolean, theme: Int): Boolean =
        synchronized(apps) { apps.add(runtimeId).also { if (it) themes[runtimeId] = theme } }

    fun destroyApp(runtimeId: Int): Boolean = synchronized(apps) { apps.remove(runtimeId) }

    fun destroyAppForRestart(runtimeId: Int, restartId: Long): Boolean = destroyApp(runtimeId)

    fun isAppCreated(runtimeId: Int): Boolean = synchronized(apps) { runtimeId in apps }

    /** Calls method methodId of a registered module with script arguments, as a script page does. */
    fun callUTSMethod(module: String, methodId: Number, vararg args: Any?): Any? {
        val dispatcher = UTSBridge.modules[module] ?: throw UTSError("module $module not registered")
        return dispatcher(methodId, arrayOf(*args))
    }
}
