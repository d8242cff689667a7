/*
 * Tests for VueTemplate's post-flush scheduler, render effects, function slot caching, source
 * normalization and slot lookup. Each test gets a fresh VueTemplate and a log that jobs, effects
 * and slots append to.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.utsMapOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VueTest {
	private val vue = VueTemplate<Any>()
	private val log = mutableListOf<Any?>()

	/**
	 * lateinit lets the body receive its own job, so a job can requeue itself.
	 */
	private fun job(name: String, body: (SchedulerJob) -> Unit = {}): SchedulerJob {
		lateinit var j: SchedulerJob
		j = SchedulerJob { log.add(name); body(j) }
		return j
	}

	@Test
	fun postFlushRunsEachQueuedJobOnceInOrder() {
		// a requeues itself while it runs and is queued twice beforehand, yet each flush runs it
		// once, in queue order.
		val a = job("a") { vue.queuePostFlushCb(it) }
		val b = job("b")
		vue.queuePostFlushCb(a)
		vue.queuePostFlushCb(b)
		vue.queuePostFlushCb(a)
		vue.flushPostFlushCbs()
		assertEquals(listOf("a", "b"), log)
		// A job queued after a flush runs in the next flush.
		vue.queuePostFlushCb(b)
		vue.flushPostFlushCbs()
		assertEquals(listOf("a", "b", "b"), log)
	}

	@Test
	fun recursiveJobRequeuesItselfAndDisposedJobIsSkipped() {
		// With ALLOW_RECURSE, requeueing and flushing from inside the job runs it again, until the
		// log holds three entries.
		val r = job("r") { if (log.size < 3) { vue.queuePostFlushCb(it); vue.flushPostFlushCbs() } }
		r.flags = SchedulerJobFlags.ALLOW_RECURSE
		val d = job("d")
		// A disposed job stays queued but never logs.
		d.flags = SchedulerJobFlags.DISPOSED
		vue.queuePostFlushCb(d)
		vue.queuePostFlushCb(r)
		vue.flushPostFlushCbs()
		assertEquals(listOf("r", "r", "r"), log)
	}

	@Test
	fun equalOrdersStayFirstInFirstOut() {
		val queue = UTSArray<SchedulerJob>()
		// The orders are 1, 2, 2 and 5.
		for (o in listOf(1, 2, 2, 5)) { val j = job("o$o"); j.order = o; queue.push(j) }
		val late = job("late")
		vue.queueJobWorker(late, 2, queue, 4, 0)
		// late, with order 2, lands at index 3, after both existing 2s, so equal orders keep
		// arrival order.
		assertSame(late, queue[3])
		assertEquals(0, vue.findInsertionIndex(0, queue, 0, 5))
		// An order below every job gives index 0, and one above every job gives the end bound, 5.
		assertEquals(5, vue.findInsertionIndex(9, queue, 0, 5))
	}

	@Test
	fun renderEffectRunsOnceInOnceSlotAndStopsWithItsScope() {
		val scope = EffectScope()
		vue.setCurrentScope(scope)
		// The effect gets false, a noLifecycle effect gets true, and one created inside
		// withOnceSlot also gets true.
		vue.renderEffect({ log.add(it); vue.onEffectCleanup({ log.add("cleanup") }) })
		vue.renderEffect({ log.add(it) }, noLifecycle = true)
		vue.withOnceSlot { vue.renderEffect({ log.add("once $it") }) }
		assertEquals(listOf(false, true, "once true"), log)
		assertEquals(2, scope.cleanupsLength)
		// Stopping the scope runs the cleanup registered from inside the first effect.
		scope.stop()
		assertEquals("cleanup", log.last())
	}

	@Test
	fun functionSourceIsCachedUnderParentUntilItsScopeIsDisposed() {
		val parent = VaporComponentInstance()
		val child = VaporComponentInstance(parent)
		vue.setCurrentInstance(child)
		val source = DynamicSlotSourceClass<Any> { log.add("eval"); _uA<DynamicSlot<Any>>() }
		val first = vue.resolveFunctionSource(source)
		// The second call returns the cached result without evaluating again, and the current
		// instance and scope are left on child.
		assertSame(first, vue.resolveFunctionSource(source))
		assertEquals(listOf("eval"), log)
		assertSame(child, vue.currentInstance)
		assertSame(child.scope, vue.currentScope)
		// Stopping the parent's scope, not the child's, clears the cache.
		parent.scope.stop()
		assertNull(source.cache)
	}

	@Test
	fun normalizeSourceCountsAndReadsVForData() {
		// A count n gives 1..n, zero gives nothing, shared v-for data gives its list, and a string
		// gives nothing.
		assertEquals(listOf(1, 2, 3), vue.normalizeSource(3).values)
		assertEquals(listOf<Any?>(), vue.normalizeSource(0).values)
		assertEquals(listOf("x", "y"), vue.normalizeSource(UniSharedDataVFor(listOf("x", "y"))).values)
		assertEquals(listOf<Any?>(), vue.normalizeSource("x").values)
	}

	@Test
	fun getSlotPrefersDynamicSourceAndRunsUnderOwner() {
		val owner = VueTemplateVaporComponentInstance()
		val dyn = VaporSlotClass<Any> { log.add(vue.scopeOwner); "dyn" }
		vue.setCurrentInstance(owner)
		// The "$" entry holds dynamic slots, which override the static "default" entry of the same
		// name.
		val slots = vue.normalizeLooseRawSlots(utsMapOf(
			"$" to _uA<Any?>({ _uA(DynamicSlot("default", dyn)) }),
			"default" to { _: UniSharedData -> "static" },
			"other" to { "other" }
		))
		vue.setCurrentInstance(null)
		// "$" itself is never returned as a slot.
		assertNull(vue.getSlot(slots, "$"))
		assertNull(vue.getSlot(slots, "missing"))
		val slot = vue.getSlot(slots, "default")!!
		// The slot runs with scopeOwner set to the instance current when the slots were
		// normalized, then restores null.
		assertEquals("dyn", slot.fn(UniSharedData()))
		assertEquals(listOf<Any?>(owner), log)
		assertNull(vue.scopeOwner)
		assertSame(slot, vue.getSlot(slots, "default"))
		val other = vue.getSlot(slots, "other")!!
		assertEquals("other", other.fn(UniSharedData()))
		// Replacing an entry gives a new slot object, while an unchanged entry keeps returning the
		// same one.
		slots.set("other", VaporSlotClass<Any> { "new" })
		assertNotSame(other, vue.getSlot(slots, "other"))
	}
}
