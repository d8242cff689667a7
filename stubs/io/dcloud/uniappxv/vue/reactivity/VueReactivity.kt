// Stands in for the runtime host's reactivity core (io.dcloud.uniappxv.vue.reactivity): tracks the
// running effect and the cleanups registered while it runs.
package io.dcloud.uniappxv.vue.reactivity

import io.dcloud.uniappxv.vue.vapor.EffectScope
import io.dcloud.uts.inc

class VueReactivity {
    var activeEffect: ReactiveEffect? = null

    fun cleanupEffect(fn: () -> Unit) {
        val prev = activeEffect
        activeEffect = null
        try {
            fn()
        } finally {
            activeEffect = prev
        }
    }

    /**
     * failSilently is ignored, and with no active effect fn is silently dropped; Vue's development
     * build warns then unless failSilently is set.
     */
    fun onEffectCleanup(fn: () -> Unit, failSilently: Boolean = false) {
        activeEffect?.cleanups?.add(fn)
    }
}

open class ReactiveEffect(val reactivity: VueReactivity, private var fn: () -> Unit) {
    val cleanups = ArrayList<() -> Unit>()

    fun initialize(scope: EffectScope?) {
        if (scope == null) return
        scope.cleanups.push(::stop)
        scope.cleanupsLength++
    }

    fun setFn(fn: () -> Unit) {
        this.fn = fn
    }

    fun run() {
        cleanup()
        val prev = reactivity.activeEffect
        reactivity.activeEffect = this
        try {
            fn()
        } finally {
            reactivity.activeEffect = prev
        }
    }

    fun stop() {
        cleanup()
    }

    private fun cleanup() {
        val pending = cleanups.toList()
        cleanups.clear()
        pending.forEach { reactivity.cleanupEffect(it) }
    }
}
