package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper

/** A line height in dp, or a multiple of the font size when relative. */
data class LineHeightValue(val lineHeight: Float, val relative: Boolean)

/**
 * Blank strings and "normal" in any letter case give Normal. Other strings go to the parser with
 * 1.5 as its fallback.
 */
object LineHeightStyles {
    /** The CSS value a line-height setting stands for; null when it is not one. */
    fun toStyleValue(value: Any?): Any? = when (value) {
        // Null counts as normal, and any UniCSSLineHeightType becomes Normal whatever its value.
        null, is UniCSSLineHeightType -> UniCSSLineHeightType.Normal
        is String -> if (value.isBlank() || value.trim().equals("normal", true)) UniCSSLineHeightType.Normal
            else ValueHelper.parseUniCSSUnitValue(value, 1.5f)
        is UniCSSUnitValue -> value
        is Number -> UniCSSUnitValue(value.toFloat(), 0)
        else -> null
    }
}
