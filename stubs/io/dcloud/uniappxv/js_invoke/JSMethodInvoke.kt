// Stand-in for the engine's JS method invoke table (io.dcloud.uniappxv.js_invoke.JSMethodInvoke): the engine
// is not rebuilt, so no app has methods registered there to clear.
package io.dcloud.uniappxv.js_invoke

object JSMethodInvoke {
    fun clearApp(appId: Int) {}
}
