// Replacement for the script runtime's array (io.dcloud.uts.UTSArray): an ArrayList with the script's
// Number indexes and its array methods.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    var length: Number
        get() = size
        set(value) {
            // This setter only shrinks the array; a larger length adds nothing, unlike JavaScript,
            // which grows the array with empty slots.
            val target = value.toInt()
            while (size > target) removeAt(size - 1)
        }

    operator fun get(index: Number): E = get(index.toInt())

    operator fun set(index: Number, value: E): E = set(index.toInt(), value)

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun slice(): UTSArray<E> = UTSArray(this)

    fun splice(start: Number, deleteCount: Number, vararg items: E): UTSArray<E> {
        // A negative start becomes 0 here, while JavaScript counts it back from the end.
        val from = start.toInt().coerceIn(0, size)
        val removed = UTSArray<E>()
        repeat(deleteCount.toInt().coerceIn(0, size - from)) { removed.add(removeAt(from)) }
        addAll(from, items.toList())
        return removed
    }

    fun filter(predicate: (E) -> Boolean): UTSArray<E> = UTSArray(this.toList().filter(predicate))

    fun <R> map(transform: (E) -> R): UTSArray<R> = UTSArray(this.toList().map(transform))

    fun forEach(action: (E, Number) -> Unit) {
        for (i in 0 until size) action(get(i), i)
    }

    companion object {
        fun <T> fromNative(items: Array<T>): UTSArray<T> = UTSArray(items.toList())

        fun <T> fromNative(items: List<T>): UTSArray<T> = UTSArray(items)
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.toList())

/** Script for-of: an array yields its items, a Map yields [key, value] pairs. */
fun <T> resolveUTSValueIterator(value: UTSArray<T>): Iterable<T> = value

fun <K, V> resolveUTSValueIterator(value: Map<K, V>): Iterable<UTSArray<Any?>> = value.entries()
