// Replacement for the script runtime's Map (io.dcloud.uts.Map): insertion-ordered, and Number keys
// compare by value as in script, so 1 and 1.0 are one key.
package io.dcloud.uts

open class Map<K, V>(entries: Iterable<Iterable<Any?>>? = null) {
    private val store = LinkedHashMap<Any?, Pair<K, V>>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { entry ->
            val pair = entry.toList()
            set(pair[0] as K, pair[1] as V)
        }
    }

    private fun keyOf(key: Any?): Any? = if (key is Number) normalizeNumber(key.toDouble()) else key

    operator fun get(key: K): V? = store[keyOf(key)]?.second

    operator fun set(key: K, value: V): Map<K, V> {
        store[keyOf(key)] = Pair(key, value)
        return this
    }

    fun has(key: K): Boolean = store.containsKey(keyOf(key))

    val size: Number
        get() = store.size

    fun entries(): UTSArray<UTSArray<Any?>> = UTSArray(store.values.map { _uA<Any?>(it.first, it.second) })
}

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> {
    val map = Map<K, V>()
    pairs.forEach { map[it.first] = it.second }
    return map
}
