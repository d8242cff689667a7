// Replacement for the app API's global events (uni.$on, $once, $off, $emit): one small event bus;
// listeners run at once on the emitting thread.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSJSONObject

private class EventListener(val callback: (event: UTSJSONObject) -> Unit, val once: Boolean)

private val eventListeners = LinkedHashMap<String, MutableList<EventListener>>()

fun `$on`(eventName: String, callback: (event: UTSJSONObject) -> Unit) {
    synchronized(eventListeners) { eventListeners.getOrPut(eventName) { ArrayList() }.add(EventListener(callback, false)) }
}

fun once(eventName: String, callback: (event: UTSJSONObject) -> Unit) {
    synchronized(eventListeners) { eventListeners.getOrPut(eventName) { ArrayList() }.add(EventListener(callback, true)) }
}

/** Removes the given listener of the event, or all of them when callback is null. */
fun `$off`(eventName: String, callback: Any?) {
    synchronized(eventListeners) {
        if (callback == null) eventListeners.remove(eventName) else eventListeners[eventName]?.removeAll { it.callback == callback }
    }
}

fun `$emit`(eventName: String, event: UTSJSONObject) {
    val listeners = synchronized(eventListeners) {
        val list = eventListeners[eventName] ?: return
        val current = list.toList()
        list.removeAll { it.once }
        current
    }
    listeners.forEach { it.callback(event) }
}
