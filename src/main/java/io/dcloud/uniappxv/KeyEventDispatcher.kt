/*
 * Dispatches key events to script listeners; createKeyEvent builds an event of the given type
 * carrying the key code under "keyCode".
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniAppEvent

/** The runtime's key event listeners (onBackButton). */
internal class KeyEventDispatcher(runtime: AppRuntime) : EventDispatcher(runtime) {
    fun createKeyEvent(type: String, keyCode: Int): UniAppEvent = UniAppEvent(type).apply { this["keyCode"] = keyCode }
}
