// Stand-in for the engine's event manager (io.dcloud.uniappxv.bridge.CEventManager): the app and key event
// listeners that the engine's script side registers, by app id.
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uts.UTSJSONObject

object CEventManager {
    private val appListeners = HashMap<Int, HashMap<String, MutableList<(UTSJSONObject) -> Unit>>>()
    private val keyListeners = HashMap<Int, HashMap<String, MutableList<(UTSJSONObject) -> Unit>>>()

    fun addAppEventListener(appId: Int, type: String, listener: (UTSJSONObject) -> Unit) = add(appListeners, appId, type, listener)

    fun addKeyEventListener(appId: Int, type: String, listener: (UTSJSONObject) -> Unit) = add(keyListeners, appId, type, listener)

    private fun add(map: HashMap<Int, HashMap<String, MutableList<(UTSJSONObject) -> Unit>>>, appId: Int, type: String, listener: (UTSJSONObject) -> Unit) {
        synchronized(this) { map.getOrPut(appId) { HashMap() }.getOrPut(type) { ArrayList() }.add(listener) }
    }

    private fun listeners(map: HashMap<Int, HashMap<String, MutableList<(UTSJSONObject) -> Unit>>>, appId: Int, type: String) =
        synchronized(this) { map[appId]?.get(type)?.toList().orEmpty() }

    fun hasAppEventListener(appId: Int, type: String): Boolean = listeners(appListeners, appId, type).isNotEmpty()

    fun hasKeyEventListener(appId: Int, type: String): Boolean = listeners(keyListeners, appId, type).isNotEmpty()

    fun notifyAppEvent(app: UniApp, event: UniAppEvent) {
        listeners(appListeners, app.id, event.type).forEach { it(event) }
    }

    /** True if a listener consumed the event. */
    fun notifyKeyEvent(app: UniApp, event: UniAppEvent): Boolean {
        listeners(keyListeners, app.id, event.type).forEach { it(event) }
        return event.defaultPrevented
    }

    fun clearAppScopedListeners(appId: Int) {
        synchronized(this) {
            appListeners.remove(appId)
            keyListeners.remove(appId)
        }
    }
}
