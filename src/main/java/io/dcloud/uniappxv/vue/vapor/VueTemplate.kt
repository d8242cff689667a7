/*
 * Extends the runtime context with node insertion state and slot resolution. Raw slot maps are
 * normalized to record an owner, the scopeOwner at that moment. getSlot looks a name up first in
 * the dynamic slot sources under "$" and then in static entries, and getOwnedSlot wraps the match
 * so it runs with that owner as slot owner. Dynamic sources are computed by resolveFunctionSource,
 * which caches the result through a render effect in the parent instance, and
 * stabilizeDynamicSourceValue keeps the cached array when its entries are unchanged.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.resolveUTSValueIterator

open class VueTemplate<UniNodeType : Any?> constructor(
	dev: Boolean = false
) : Vue(dev) {
	var insertionParent: UniNodeType? = null
	var insertionAnchor: UniNodeType? = null

	fun resetInsertionState() {
		this.insertionParent = null
		this.insertionAnchor = null
	}

	fun setInsertionState(parent: UniNodeType?, anchor: Any? = null) {
		this.insertionParent = parent
		// A numeric anchor is stored as null; any other value is cast to the node type.
		if (UTSAndroid.`typeof`(anchor) == "number") {
			this.insertionAnchor = null
		} else {
			this.insertionAnchor = anchor as UniNodeType?
		}
	}

	// 内容未变化时复用旧数组，否则返回新数组
	fun stabilizeDynamicSourceValue(
		oldValue: UTSArray<DynamicSlot<UniNodeType>>?,
		value: UTSArray<DynamicSlot<UniNodeType>>
	): UTSArray<DynamicSlot<UniNodeType>> {
		// Entries match when they are the same object or both non-null with equal name and the
		// same fn reference. For old [a] and new [b] where b has a's name and fn, old is returned.
		// A length mismatch returns value.
		if (oldValue != null && oldValue.length == value.length) {
			var index = 0
			while (index < value.length) {
				val oldSlot = oldValue[index]
				val newSlot = value[index]
				if (oldSlot !== newSlot) {
					if (
						oldSlot == null ||
						newSlot == null ||
						oldSlot.name != newSlot.name ||
						oldSlot.fn !== newSlot.fn
					) {
						return value
					}
				}
				index++
			}
			return oldValue
		}

		return value
	}

	fun getSlot(
		target: RawSlots<UniNodeType>,
		key: String,
		runThread: Number = UniSharedDataRunThread.main
	): VaporSlotClass<UniNodeType>? {
		if (key == "$") {
			// 保留的 "$" 键不作为普通 slot 返回
			return null
		}
		// "$" 下保存动态 slot source 列表，从后往前查找，先命中者优先
		if (target.has("$")) {
			val dynamicSlots = target.get("$")!! as UTSArray<DynamicSlotSourceClass<UniNodeType>>;
			// Sources are scanned from last to first, so a later source wins over an earlier one.
			var i = dynamicSlots.length.toInt() - 1
			while (i >= 0) {
				val source = dynamicSlots[i];
				// Each source is evaluated with the target's owner as slot owner.
				val slots = withSlotOwner(target) {
					resolveFunctionSource(source, runThread)
				};
				for (item in resolveUTSValueIterator(slots)) {
					if (item != null && item.name == key) {
						return getOwnedSlot(target, key, item.fn)
					}
				}
				i--;
			}
		}
		if (target.has(key)) {
			return getOwnedSlot(target, key, target.get(key)!! as VaporSlotClass<UniNodeType>);
		}
		return null;
	}

	fun getOwnedSlot(
		rawSlots: RawSlots<UniNodeType>,
		key: String,
		slot: VaporSlotClass<UniNodeType>?
	): VaporSlotClass<UniNodeType>? {
		// Null slots and slots without an owner are returned unwrapped. The cache is per key and
		// hits only when the stored slot is the same object; otherwise a new wrapper replaces the
		// entry.
		if (slot == null || !rawSlots.hasOwner) return slot;
		val cached = rawSlots.wrappersCache.get(key) as SlotWrapperCacheItem<UniNodeType>?;
		if (cached?.slot === slot) {
			return cached?.wrapped;
		};
		val wrapped = VaporSlotClass<UniNodeType> { data ->
			withSlotOwner(rawSlots) {
				slot.fn(data)
			}
		};
		rawSlots.wrappersCache.set(
			key,
			SlotWrapperCacheItem(
				slot,
				wrapped
			)
		)
		return wrapped;
	}

	fun <T> withSlotOwner(rawSlots: RawSlots<UniNodeType>, fn: () -> T): T {
		if (!rawSlots.hasOwner) return fn()
		val prevOwner = swapSlotOwner(rawSlots.owner)
		try {
			return fn()
		} finally {
			swapSlotOwner(prevOwner)
		}
	}

	fun <T> withVaporCtx(fn: (data: UniSharedData) -> T): (data: UniSharedData) -> T {
		// The owner is captured when the wrapper is created, not when it is called.
		val currentInstance = this.scopeOwner as VueTemplateVaporComponentInstance?;
		return { data ->
			val prevOwner = swapSlotOwner(currentInstance)
			try {
				fn(data)
			} finally {
				swapSlotOwner(prevOwner)
			}
		};
	}

	fun resolveFunctionSource(
		source: DynamicSlotSourceClass<UniNodeType>,
		runThread: Number = UniSharedDataRunThread.main
	): UTSArray<DynamicSlot<UniNodeType>> {
		// A cache is only ever filled in the parent branch below.
		if (source.cache != null) return source.cache!!;
		val parent = this.currentInstance?.parent;
		if (parent != null) {
			// Switching to the parent also makes its scope active, so the effect and the cleanup
			// attach there. renderEffect runs its function immediately, so the cache is set before
			// it is read on return.
			val prev = setCurrentInstance(parent);
			try {
				renderEffect({ _ ->
					source.cache = this.stabilizeDynamicSourceValue(source.cache, source.fn() as UTSArray<DynamicSlot<UniNodeType>>)
				}, RenderEffectSchedulerJobType.RENDER_EFFECT, runThread);
				// Clearing the cache on dispose forces a fresh evaluation on the next call.
				onScopeDispose({ source.cache = null });
			} finally {
				setCurrentInstance(prev.first, prev.second);
			}
		} else {
			// Without a parent the function is called each time and nothing is cached.
			return source.fn() as UTSArray<DynamicSlot<UniNodeType>>;
		};
		return source.cache!!;
	}

	fun normalizeLooseRawSlots(rawSlots: Map<String, Any?>): RawSlots<UniNodeType> {
		val slots = RawSlots<UniNodeType>();
		slots.owner = this.scopeOwner;
		slots.hasOwner = true;

		// Each entry arrives as a key and value pair.
		for (value in resolveUTSValueIterator(rawSlots)) {
			val key = value[0] as String;
			val fn = value[1];
			// "$" 键保存的是动态 slot source 列表
			val isVaporSlot = key == "$";
			if (isVaporSlot) {
				val rawList = fn as UTSArray<() -> Unit>;
				val wrappedList = UTSArray<DynamicSlotSourceClass<UniNodeType>>();
				for (sub in resolveUTSValueIterator(rawList)) {
					wrappedList.push(DynamicSlotSourceClass(sub));
				}
				slots.set(key, wrappedList);
			} else {
				slots.set(key, VaporSlotClass<UniNodeType>(fn.toFn1()));
			}
		}

		return slots;
	}

	/**
	 * Maps that already have an owner keep it; only ownerless maps receive the current scopeOwner.
	 */
	fun normalizeRawSlots(rawSlots: RawSlots<UniNodeType>?): RawSlots<UniNodeType>? {
		if (rawSlots != null && !rawSlots.hasOwner) {
			rawSlots.owner = this.scopeOwner;
			rawSlots.hasOwner = true;
		}

		return rawSlots;
	}
}
