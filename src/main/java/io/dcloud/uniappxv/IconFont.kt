package io.dcloud.uniappxv

/** A tab bar icon drawn from an icon font glyph. */
internal data class IconFont(
    val text: String,
    val selectedText: String?,
    val fontSize: String?,
    val color: String?,
    val selectedColor: String?
)
