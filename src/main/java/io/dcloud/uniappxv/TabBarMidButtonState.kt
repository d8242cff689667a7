/*
 * Describes the tab bar's middle button: sizes in dp, text, and an optional icon, background image
 * and icon font.
 */
package io.dcloud.uniappxv

internal data class TabBarMidButtonState(
    val widthDp: Float, val heightDp: Float,
    val text: String,
    val iconPath: String?,
    val iconWidthDp: Float,
    val backgroundImage: String?,
    val iconFont: IconFont?
) {
    /**
     * Returns a copy in which only iconFont changes.
     */
    fun copyWithIconFont(iconFont: IconFont?): TabBarMidButtonState {
        return copy(iconFont = iconFont)
    }
}
