package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper

/** Script listeners of one runtime by event type, called in the order they were added. */
internal open class EventDispatcher(val runtime: AppRuntime) {
    /**
     * The map is built on first use, so a runtime without listeners never allocates it.
     */
    val listeners = lazy { HashMap<String, MutableList<UniCallbackWrapper>>() }

    fun addListener(eventType: String, function: (data: UTSJSONObject) -> Unit): UniCallbackWrapper =
        UniCallbackWrapper(function).also { listeners.value.getOrPut(eventType) { ArrayList() }.add(it) }

    fun removeListener(wrapper: UniCallbackWrapper) {
        // Removes the wrapper from every event type it was added under.
        listeners.value.values.forEach { it.remove(wrapper) }
    }

    fun hasListener(eventType: String): Boolean = listeners.value[eventType]?.isNotEmpty() == true

    /** Calls every listener of the event's type; true if one of them consumed it. */
    fun dispatch(event: UniAppEvent): Boolean {
        // Iterates over a copy, so a listener may add or remove listeners without changing this
        // round.
        listeners.value[event.type]?.toList()?.forEach { it.callback(event) }
        return event.defaultPrevented
    }
}
