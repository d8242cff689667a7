// Stands in for the runtime host's shared data (io.dcloud.uniappxv.shareddata): values handed between
// script and native code; a v-for source holds the list it iterates and whether it changed.
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.reactivity.VueReactivity

open class UniSharedData

class UniSharedDataVFor(data: List<Any?>) : UniSharedData() {
    private var dirty = true
    var data: List<Any?> = data
        set(value) {
            field = value
            dirty = true
        }

    fun getDirty(reactivity: VueReactivity): Boolean = dirty.also { dirty = false }
}
