/*
 * Groups a vertical scroll offset and a viewport height, both in pixels.
 */
package io.dcloud.uniapp.richtext

internal data class RenderViewport(
    val scrollPx: Int,
    val heightPx: Int,
)
