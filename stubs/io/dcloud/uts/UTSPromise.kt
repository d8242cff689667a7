// Replacement for the script runtime's Promise (io.dcloud.uts.UTSPromise): settles once; then/catch
// callbacks run when it settles, or at once if it already has.
package io.dcloud.uts

open class UTSPromise<T>() {
    private var settled = false
    private var fulfilled = false
    private var value: Any? = null
    private val reactions = ArrayList<() -> Unit>()

    constructor(executor: (resolve: (value: T?) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) : this() {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (error: Throwable) {
            settle(false, error)
        }
    }

    @Synchronized
    private fun settle(ok: Boolean, result: Any?) {
        if (settled) return
        settled = true
        fulfilled = ok
        value = result
        reactions.forEach { it() }
        reactions.clear()
    }

    @Synchronized
    private fun react(reaction: () -> Unit) {
        // When the promise has already settled, this runs the reaction at once on the calling
        // thread, where a JavaScript promise always defers it to a later microtask.
        if (settled) reaction() else reactions.add(reaction)
    }

    @Suppress("UNCHECKED_CAST")
    fun <R> then(onFulfilled: (value: T) -> R): UTSPromise<R> {
        val next = UTSPromise<R>()
        react {
            if (fulfilled) {
                try {
                    next.settle(true, onFulfilled(value as T))
                } catch (error: Throwable) {
                    next.settle(false, error)
                }
            } else {
                next.settle(false, value)
            }
        }
        return next
    }

    @Suppress("UNCHECKED_CAST")
    fun catch(onRejected: (reason: Any) -> Unit): UTSPromise<T> {
        val next = UTSPromise<T>()
        react {
            if (fulfilled) {
                next.settle(true, value)
            } else {
                try {
                    onRejected(value ?: "undefined")
                    // This always fulfils with null, whereas JavaScript would use the handler's
                    // return value.
                    next.settle(true, null)
                } catch (error: Throwable) {
                    next.settle(false, error)
                }
            }
        }
        return next
    }

    companion object {
        fun resolve(): UTSPromise<Unit> = UTSPromise<Unit>().also { it.settle(true, Unit) }

        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise<T>().also { it.settle(true, value) }

        fun reject(reason: Any?): UTSPromise<Any?> = UTSPromise<Any?>().also { it.settle(false, reason) }
    }
}
