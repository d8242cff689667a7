/*
 * Holds the mutable runtime context of the vapor renderer: the active effect scope, the current
 * component instance, the slot owner, the once-slot flag and a post-flush job queue.
 * queuePostFlushCb sends jobs through queueJobWorker, which sets QUEUED so a job sits in the queue
 * at most once until flushPostFlushCbs clears that flag while running the batch. The set and swap
 * methods return the previous value, and callers pass it back afterwards to restore the context.
 * renderEffect builds a RenderEffect on this runtime's reactivity inside the active scope, or just
 * calls the function inside a once slot.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.ReactiveEffect
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uts.Infinity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.inv
import io.dcloud.uts.minus
import io.dcloud.uts.or
import io.dcloud.uts.plus
import io.dcloud.uts.shr
import kotlin.properties.Delegates

open class Vue constructor(dev: Boolean = false) {
	var __DEV__:Boolean by Delegates.notNull()
	var activeEffectScope: EffectScope? = null;
	var currentInstance: VaporComponentInstance? = null;
	var currentSlotOwner: VaporComponentInstance? = null;
	var inOnceSlot = false;

	//SCHEDULER_DEV start
	var postJobs = UTSArray<SchedulerJob>()
	var activePostJobs: UTSArray<SchedulerJob>? = null
	var postFlushIndex: Number = 0
	//SCHEDULER_DEV end


	lateinit var reactivity: VueReactivity

	//SCHEDULER_DEV start

	// Binary search for the first position whose order is greater than the given order.
	fun findInsertionIndex(
		order: Number,
		queue: UTSArray<SchedulerJob>,
		start: Number,
		end: Number
	): Number {
		// Searches the half-open range [start, end). For orders [1, 2, 2, 5] and order 2: middle 2
		// has order 2, so start becomes 3; middle 3 has order 5, so end becomes 3; the result is
		// 3. A new job therefore lands after existing equal orders.
		var endVar = end;
		var startVar = start;
		while (startVar < endVar) {
			var middle = (startVar + endVar) shr 1;
			val middleJobId = queue.get(middle).order;
			if (middleJobId <= order) {
				startVar = middle + 1;
			} else {
				endVar = middle;
			}
		}
		return startVar;
	}
	fun flushPostFlushCbs() {
		if (postJobs.length == 0) {
			return;
		}
		// Already flushing: append the pending jobs to the running batch.
		this.activePostJobs?.let { _activePostJobs ->
			_activePostJobs.push(*postJobs.toTypedArray())
			this.postJobs.length = 0;
			return;
		}
		// The batch is a copy, so postJobs can be emptied and refilled by jobs that run during
		// this flush.
		this.activePostJobs = postJobs.slice()
		this.postJobs.length  = 0;
		while (this.postFlushIndex < this.activePostJobs!!.length) {
			val job = this.activePostJobs!!.get(this.postFlushIndex++);
			val flag = job.flags;
			// For ALLOW_RECURSE jobs QUEUED is cleared before invoking, so the job can queue
			// itself again while running; other jobs lose QUEUED only afterwards, so such a
			// self-queue is rejected.
			if ((flag and SchedulerJobFlags.ALLOW_RECURSE) !== 0) {
				job.flags = (job.flags and (SchedulerJobFlags.QUEUED).inv())
			}
			// Disposed jobs are not invoked but still have QUEUED cleared.
			if ((job.flags and SchedulerJobFlags.DISPOSED) === 0) {
				job.invoke();
			}
			if ((job.flags and SchedulerJobFlags.ALLOW_RECURSE) === 0) {
				job.flags = (job.flags and (SchedulerJobFlags.QUEUED).inv())
			}
		}

		// Resetting both fields makes the next call start a new batch at index 0.
		this.activePostJobs = null;
		this.postFlushIndex = 0
	}

	fun queuePostFlushCb(job: SchedulerJob) {
		queueJobWorker(job, Infinity, this.postJobs, this.postJobs.length, 0);
	}

	fun queueJobWorker(
		job: SchedulerJob,
		order: Number,
		queue: UTSArray<SchedulerJob>,
		length: Number,
		flushIndex: Number): Boolean {
		if ((job.flags and SchedulerJobFlags.QUEUED) === 0) {
			job.flags = (job.flags or (SchedulerJobFlags.QUEUED))
			job.order = order;
			// The last element is read only when the range from flushIndex to length is non-empty.
			// Jobs from queuePostFlushCb have order Infinity, which is never below the last order,
			// so they are always pushed.
			if (flushIndex != length && order < queue.get(length - 1).order) {
				queue.splice(findInsertionIndex(order, queue, flushIndex, length), 0, job)
			} else {
				queue.push(job)
			}
			// True means newly queued; false means the job already carried QUEUED and nothing
			// changed.
			return true;
		}
		return false;
	}
	//SCHEDULER_DEV end

	fun cleanupEffect(fn: () -> Unit): Unit{
		return reactivity.cleanupEffect(fn)
	}

	fun onEffectCleanup(fn: () -> Unit, failSilently: Boolean = false): Unit {
		return reactivity.onEffectCleanup(fn, failSilently)
	}
	fun renderEffect(fn: (thisObj: Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.main, noLifecycle: Boolean = false ): Unit {
		// Inside a once slot no effect is created and fn runs a single time with true.
		if (inOnceSlot) {
			fn(true)
			return
		}
		val effect: ReactiveEffect = RenderEffect(this, reactivity, fn, jobType, runThread)
		effect.initialize(activeEffectScope)

		// With noLifecycle the effect's function becomes a plain wrapper that calls fn(true).
		if (noLifecycle) {
			effect.setFn({
				fn(true)
			})
		}
		effect.run()
	}


	/**
	 * The previous flag is restored in finally, so nested or throwing calls unwind correctly.
	 */
	inline fun <T> withOnceSlot(fn: () -> T): T {
		val prev = inOnceSlot
		try {
			inOnceSlot = true
			return fn()
		} finally {
			inOnceSlot = prev
		}
	}

	val currentScope: EffectScope?
		get() = activeEffectScope

	fun setCurrentScope(scope: EffectScope? = null): EffectScope? {
		val prev = activeEffectScope
		activeEffectScope = scope
		return prev
	}

	val currentGenericInstance: VaporComponentInstance?
		get() = currentInstance

	/**
	 * A slot owner, when set, takes precedence over the current instance.
	 */
	val scopeOwner: VaporComponentInstance?
		get() = currentSlotOwner ?: currentInstance

	fun swapSlotOwner(owner: VaporComponentInstance?): VaporComponentInstance? {
		val prev = currentSlotOwner
		currentSlotOwner = owner
		return prev
	}

	/**
	 * Without reassignedScope the instance's own scope is used. The returned pair is restored by
	 * passing its first and second back in.
	 */
	fun setCurrentInstance(
		instance: VaporComponentInstance?,
		reassignedScope: EffectScope? = null
	): Tuple2<VaporComponentInstance?, EffectScope?> {
		var scope = reassignedScope;
		if (scope == null) {
			scope = instance?.scope;
		}
		val prev: Tuple2<VaporComponentInstance?, EffectScope?> = Tuple2(this.currentInstance,
			setCurrentScope(scope));

		simpleSetCurrentInstance(instance)
		return prev;
	}

	fun simpleSetCurrentInstance(instance: VaporComponentInstance?) {
		this.currentInstance = instance;
	}

	fun isTeleportDeferred(props: TeleportProps?): Boolean {
		return props!!.defer;
	}

	fun isTeleportDisabled(props: TeleportProps?): Boolean {
		return props!!.disabled;
	}
	
	/**
	 * Only UniSharedDataVFor supplies items, after getDirty; other shared data yields an empty
	 * array. A positive number n yields 1..n, for example 3 gives [1, 2, 3]. Zero, negative and
	 * other values give an empty array.
	 */
	fun normalizeSource(source: Any?): ResolvedSource {
		var raw = UTSArray<Any?>()
		if (source is UniSharedData) {
			if (source is UniSharedDataVFor) {
				source.getDirty(reactivity)
				val data = source.data
				raw = UTSArray.fromNative(data) as UTSArray<Any?>
			}
		} else {
			if (io.dcloud.uniappxv.vue.shared.isNumber(source)) {
				val count = (source!! as Number).toInt()
				if (count > 0) {
					raw = UTSArray()
					for (i in 0 until count) {
						raw.push(i + 1)
					}
				}
			}
		}
		return ResolvedSource(raw,false,false)
	}

	/**
	 * cleanupsLength is incremented together with each push. With no active scope the function is
	 * dropped.
	 */
	open fun onScopeDispose(fn: () -> Unit, failSilently: Boolean = false) {
		if (this.activeEffectScope != null) {
			this.activeEffectScope!!.cleanups.push(fn);
			this.activeEffectScope!!.cleanupsLength++
		} else if (__DEV__) {
		}
	};

	init {
		__DEV__ = dev
		reactivity = VueReactivity();
		activeEffectScope = null;
	}
}
