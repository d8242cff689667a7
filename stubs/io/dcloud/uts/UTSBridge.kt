// Replacement for the script runtime's module bridge (io.dcloud.uts.UTSBridge): keeps each module's
// registered dispatcher for the script engine to call.
package io.dcloud.uts

object UTSBridge {
    val modules = java.util.concurrent.ConcurrentHashMap<String, (methodId: Number, args: Array<Any?>) -> Any?>()

    fun registerUTSMethod(module: String, dispatcher: (methodId: Number, args: Array<Any?>) -> Any?) {
        modules[module] = dispatcher
    }

    /** A native object handed to script; the engine keeps it as it is. */
    fun registerJavaScriptClassInstance(instance: Any): Any = instance
}
