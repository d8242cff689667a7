package io.dcloud.uniappxv

import java.lang.reflect.Method

/** Reflective calls that give null instead of throwing when the member is missing or fails. */
object ReflectUtils {
    /**
     * Any throwable from invoke, including one thrown by the method itself, becomes null, as does
     * a null return.
     */
    fun invokeQuietly(method: Method, target: Any?, vararg args: Any?): Any? =
        runCatching { method.invoke(target, *args) }.getOrNull()

    fun callMethod(type: Class<*>, target: Any?, name: String): Any? =
        runCatching { type.getMethod(name) }.getOrNull()?.let { invokeQuietly(it, target) }

    fun callMethod(type: Class<*>, target: Any?, name: String, parameterType: Class<*>, argument: Any?): Any? =
        runCatching { type.getMethod(name, parameterType) }.getOrNull()?.let { invokeQuietly(it, target, argument) }

    /**
     * Numbers convert directly; anything else goes through its string form: "2.5" gives 2.5 and
     * "abc" gives null.
     */
    fun toFloatOrNull(value: Any): Float? = (value as? Number)?.toFloat() ?: value.toString().toFloatOrNull()
}
