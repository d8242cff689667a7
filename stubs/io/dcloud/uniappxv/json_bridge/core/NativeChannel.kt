// Stand-in for the engine's JSON bridge channel (io.dcloud.uniappxv.json_bridge.core.NativeChannel): the
// engine is not rebuilt, so no script callback waits there.
package io.dcloud.uniappxv.json_bridge.core

object NativeChannel {
    fun cleanupCallbacksForRuntimeDestroy() {}
}
