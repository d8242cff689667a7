// Stand-in for the runtime API's new-intent event (io.dcloud.uniappxv.runtime.UniAppNewIntentEvent).
package io.dcloud.uniappxv.runtime

class UniAppNewIntentEvent(type: String, val appScheme: String?, val appLink: String?) : UniAppEvent(type) {
    init {
        this["appScheme"] = appScheme
        this["appLink"] = appLink
    }
}
