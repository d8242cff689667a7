// Stand-in for the runtime API's app event (io.dcloud.uniappxv.runtime.UniAppEvent): what app and key listeners receive.
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSJSONObject

open class UniAppEvent(val type: String) : UTSJSONObject(mapOf("type" to type)) {
    /** True once a listener consumed the event. */
    var defaultPrevented = false
        private set

    fun preventDefault() {
        defaultPrevented = true
    }
}
