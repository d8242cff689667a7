// Replacement for the script runtime's JSON object (io.dcloud.uts.UTSJSONObject): an ordered key/value
// object with the typed getters the modules call.
package io.dcloud.uts

open class UTSJSONObject(values: kotlin.collections.Map<String, Any?> = emptyMap()) {
    private val store = LinkedHashMap<String, Any?>(values)

    operator fun get(key: String): Any? = store[key]

    operator fun set(key: String, value: Any?) {
        store[key] = value
    }

    fun hasOwnProperty(key: String): Boolean = store.containsKey(key)

    fun getNumber(key: String): Number? = store[key] as? Number

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = store[key] as? Boolean ?: defaultValue

    fun getString(key: String, defaultValue: String): String = store[key] as? String ?: defaultValue

    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(store)

    override fun toString(): String = store.toString()
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject(mapOf(*pairs))
