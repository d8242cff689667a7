// Replacement for the script runtime's provider lookup (UTSAndroid.getProvider): the providers the build
// lists in BuildConfig.UTSRegisterProviders, each created once; one whose class is missing is null.
package io.dcloud.uts

import calvevo.AeroLeap.BuildConfig
import org.json.JSONArray

private val providers = HashMap<String, Any?>()

fun UTSAndroid.getProvider(service: String, name: String): Any? = synchronized(providers) {
    providers.getOrPut("$service/$name") {
        val list = JSONArray(BuildConfig.UTSRegisterProviders)
        (0 until list.length()).map { list.getJSONObject(it) }
            .firstOrNull { it.optString("service") == service && it.optString("name") == name }
            ?.let { runCatching { Class.forName(it.getString("class")).getDeclaredConstructor().newInstance() }.getOrNull() }
    }
}
