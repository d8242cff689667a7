package io.dcloud.uniappxv

import io.dcloud.uts.UTSCallback

/** The runtime's JS invoke channels: method listeners and notify listeners by channel name. */
internal class JsInvokeRegistry(val runtime: AppRuntime) {
    /**
     * Both maps are built on first use, and a channel name maps to a single callback.
     */
    val listeners = lazy { HashMap<String, UTSCallback>() }
    val notifyListeners = lazy { HashMap<String, UTSCallback>() }
}
