// Stand-in for the runtime's value helper (io.dcloud.uniappxv.utils.ValueHelper): CSS units, sizes and colours.
package io.dcloud.uniappxv.utils

import android.content.res.Resources
import android.graphics.Color
import io.dcloud.uniappxv.runtime.UniCSSUnitValue

object ValueHelper {
    private val metrics get() = Resources.getSystem().displayMetrics
    private val units = listOf("rpx" to 3, "rem" to 6, "px" to 2, "em" to 5, "%" to 4)

    fun value2dip(px: Float): Float = px / metrics.density

    /** The screen is designWidth rpx wide. */
    fun rpx2px(value: Float, designWidth: Float): Float = value * metrics.widthPixels / designWidth

    /** "12px" gives (12, px), a bare number unit 0; text that does not parse gives (default, px). */
    fun parseUniCSSUnitValue(value: String, default: Float): UniCSSUnitValue {
        val text = value.trim().lowercase()
        val (suffix, unit) = units.firstOrNull { text.endsWith(it.first) } ?: ("" to 0)
        return text.dropLast(suffix.length).trim().toFloatOrNull()?.let { UniCSSUnitValue(it, unit) } ?: UniCSSUnitValue(default, 2)
    }

    /** An ARGB number, or a CSS colour: #rgb(a), #rrggbb(aa), rgb(), rgba() or a name. */
    fun valueToColor(value: Any?, default: Int): Int = when (value) {
        is Number -> value.toInt()
        is String -> parseColor(value.trim().lowercase()) ?: default
        else -> default
    }

    private fun parseColor(text: String): Int? {
        if (text.startsWith("rgb")) {
            val parts = text.substringAfter('(').substringBefore(')').split(',').map { it.trim().toFloatOrNull() ?: return null }
            if (parts.size < 3) return null
            return Color.argb(if (parts.size > 3) (parts[3] * 255).toInt() else 255, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }
        val hex = text.removePrefix("#")
        if (hex.length != text.length && hex.length in 3..4) return parseColor("#" + hex.map { "$it$it" }.joinToString(""))
        if (hex.length != text.length && hex.length == 8) return hex.toLongOrNull(16)?.let { (it and 0xff shl 24 or (it ushr 8)).toInt() }
        return runCatching { Color.parseColor(text) }.getOrNull()
    }
}
