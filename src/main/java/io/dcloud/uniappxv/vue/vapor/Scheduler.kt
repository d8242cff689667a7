/*
 * Defines the job and effect types of the vapor scheduler. A SchedulerJob wraps one function, and
 * its numeric flags and order are set from outside; SchedulerJobFlags supplies the flag values.
 * RenderEffect adapts a render function into a ReactiveEffect. EffectScope gathers cleanup
 * callbacks that stop runs and then discards, and every component instance owns one scope. The
 * remaining classes are small value holders with no behaviour.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts.UTSArray

object SchedulerJobFlags {
	/**
	 * QUEUED, ALLOW_RECURSE and DISPOSED are 1, 2 and 4, distinct powers of two, so each takes its
	 * own bit and they can be combined in one flags value.
	 */
	val QUEUED: Number = 1
	val ALLOW_RECURSE: Number = 2
	val DISPOSED: Number = 4
}

open class SchedulerJob(private val fn: () -> Unit) {
	var flags: Number = 0
	var order: Number = 0

	fun invoke() = fn()
}

object RenderEffectSchedulerJobType {
	val RENDER_EFFECT: Number = 0
}

object UniSharedDataRunThread {
	val main: Number = 0
}

// Runs the render function as a reactive effect; false tells it that it runs with its lifecycle.
class RenderEffect(
	vue: Vue,
	reactivity: VueReactivity,
	fn: (thisObj: Boolean) -> Unit,
	jobType: Number,
	runThread: Number
) : ReactiveEffect(reactivity, { fn(false) })

open class EffectScope {
	val cleanups = UTSArray<() -> Unit>()
	var cleanupsLength: Number = 0

	fun stop() {
		// Only the first cleanupsLength entries run, in the order they were added; a count of 0
		// runs nothing.
		for (i in 0 until cleanupsLength.toInt()) cleanups[i]()
		// Both the array and the count are reset, so a second stop runs nothing unless cleanups
		// are added again.
		cleanups.length = 0
		cleanupsLength = 0
	}
}

open class VaporComponentInstance(val parent: VaporComponentInstance? = null) {
	val scope = EffectScope()
}

class VueTemplateVaporComponentInstance(parent: VaporComponentInstance? = null) : VaporComponentInstance(parent)

class Tuple2<A, B>(val first: A, val second: B)

class TeleportProps(val defer: Boolean = false, val disabled: Boolean = false)

class ResolvedSource(val values: UTSArray<Any?>, val needsWrap: Boolean, val isReadonlySource: Boolean)
