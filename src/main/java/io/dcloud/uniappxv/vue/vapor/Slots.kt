/*
 * Declares the slot types of the vapor runtime. A slot wraps a function from UniSharedData to a
 * result. A dynamic slot pairs a name with one, and a dynamic source keeps its built slots in
 * cache, which starts null. RawSlots is a string-keyed map that also records an owner and keeps a
 * separate map of wrappers.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

class VaporSlotClass<T>(val fn: (data: UniSharedData) -> Any?)

class DynamicSlot<T>(val name: String, val fn: VaporSlotClass<T>)

class DynamicSlotSourceClass<T>(val fn: () -> Any?) {
	var cache: UTSArray<DynamicSlot<T>>? = null
}

class SlotWrapperCacheItem<T>(val slot: VaporSlotClass<T>, val wrapped: VaporSlotClass<T>)

class RawSlots<T> : Map<String, Any?>() {
	var owner: VaporComponentInstance? = null
	var hasOwner = false
	val wrappersCache = Map<String, Any?>()
}

// A script slot takes the slot data, or nothing when it declares no parameter.
@Suppress("UNCHECKED_CAST")
fun Any?.toFn1(): (data: UniSharedData) -> Any? =
	if (this is Function0<*>) { _ -> this() } else this as (data: UniSharedData) -> Any?
