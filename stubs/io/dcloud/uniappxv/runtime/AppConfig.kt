// Stand-in for the runtime API's app configuration (io.dcloud.uniappxv.runtime.AppConfig), which the
// engine reads from the app's manifest.json.
package io.dcloud.uniappxv.runtime

data class AppConfig(
    val name: String,
    val isJSEngine: Boolean = true,
    val dynamicRender: Boolean = true,
    val defaultAppTheme: String = "light"
)
