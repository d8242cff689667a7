// Stand-in for the runtime API's theme change event (io.dcloud.uniappxv.runtime.UniThemeChangeEvent).
package io.dcloud.uniappxv.runtime

class UniThemeChangeEvent(type: String, val theme: String) : UniAppEvent(type) {
    init {
        this["theme"] = theme
    }
}
