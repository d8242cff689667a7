package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The runtime's pages: opening or closing pages is a route step, held in routeQueue while routing is
 * paused or another step runs; callbackQueue holds what runs once the queued routes are done.
 */
internal class PageManager(val runtime: AppRuntime) {
    /** Every open page and dialog page by id, in the order they were created. */
    val pages = LinkedHashMap<Int, UniPage>()
    val pageStack = ArrayList<UniPage>()
    val dialogStack = ArrayList<UniPage>()
    val routeQueue = ArrayDeque<() -> Unit>()
    val callbackQueue = ArrayDeque<() -> Unit>()

    @Volatile
    var routePaused = false
    /**
     * navigating is true while one step runs. A step that routes again queues its new step, which
     * runs after it instead of inside it.
     */
    val navigating = AtomicBoolean(false)
    val closing = AtomicBoolean(false)

    fun createPage(pageId: Int, route: String, params: Map<String, Any?>): UniPage =
        open(UniPage(pageId, route, params, false, null), pageStack)

    fun createDialogPage(pageId: Int, route: String, params: Map<String, Any?>, parentPage: UniPage?): UniPage =
        open(UniPage(pageId, route, params, true, parentPage), dialogStack)

    /** The page is found by id at once; it joins its stack when its route step runs. */
    private fun open(page: UniPage, stack: MutableList<UniPage>): UniPage {
        // The page goes into the id map before its step runs, so it can be found while still
        // queued.
        pages[page.pageId] = page
        route { stack.add(page) }
        return page
    }

    fun findTopPage(): UniPage? = pageStack.lastOrNull()

    /**
     * Closes every page, then runs callback; unless immediate, both wait for paused and queued
     * routes.
     */
    fun closeAllPages(immediate: Boolean, callback: () -> Unit) {
        closing.set(true)
        if (immediate) {
            releasePages()
            // Runs ahead of any queued or paused routes, which stay in the queue.
            callback()
        } else {
            // The release waits behind earlier routes. The callback runs only when no route is
            // queued and routing is not paused; until then it stays in callbackQueue.
            route(::releasePages)
            callbackQueue.add(callback)
            processPendingCallbacks()
        }
    }

    private fun route(step: () -> Unit) {
        routeQueue.add(step)
        processPendingRoutes()
    }

    fun processPendingRoutes() {
        // Stops when routing is paused or another step is running; queued steps keep their order.
        while (!routePaused && navigating.compareAndSet(false, true)) {
            val step = routeQueue.removeFirstOrNull()
            try {
                step?.invoke()
            } finally {
                // Cleared even when the step throws, so later routes can still run.
                navigating.set(false)
            }
            // An empty queue ends the loop after the flag has been taken and released.
            if (step == null) return
        }
    }

    fun processPendingCallbacks() {
        // Callbacks wait while any route is still queued.
        while (!routePaused && routeQueue.isEmpty()) {
            (callbackQueue.removeFirstOrNull() ?: return).invoke()
        }
    }

    /**
     * The stacks and the id map are cleared together, so no page stays findable after a release.
     */
    fun releasePages() {
        pageStack.clear()
        dialogStack.clear()
        pages.clear()
    }
}
