/*
 * Engine and style settings for the rich text engine. RichTextEngineView builds the engine config
 * with only the display density as pixel ratio, so rendering starts tiled with a zero viewport
 * until the view reports its size. The style config is read and replaced by data-class copy
 * whenever the host changes fonts, colours, line height, theme preference or selection colour.
 */
package io.dcloud.uniapp.richtext

/** Passed to native code by ordinal: keep the order. */
enum class RichTextRenderMode { TILED, DIRECT }

enum class RichTextNativeHandleType { BITMAP, HARDWARE_BUFFER }

/**
 * viewportWidth and viewportHeight are in dp, set from the view's inner area and rounded down.
 */
data class RichTextEngineConfig(
    val renderMode: RichTextRenderMode = RichTextRenderMode.TILED,
    val viewportWidth: Int = 0,
    val viewportHeight: Int = 0,
    val devicePixelRatio: Float = 1f,
    val tileHeight: Int = 256,
    val bufferCount: Int = 2,
    val maxSlotCount: Int = 8,
    val disableSplitScreenRender: Boolean = false,
    val useDirectMutableTileBitmap: Boolean = false,
)

/** Sizes are in dp and colours ARGB. Native code builds it through the primary constructor: keep the order. */
data class RichTextStyleConfig(
    val fontFamilies: Array<String> = arrayOf("sans-serif"),
    val monospaceFamilies: Array<String> = arrayOf("monospace"),
    val baseFontSize: Float = 16f,
    val lineHeight: Float = 1.5f,
    val lineHeightIsMultiplier: Boolean = true,
    val lineHeightOverride: Boolean = false,
    val useBusinessHtmlDefaults: Boolean = false,
    val defaultTextColor: Long = 0xFF000000L,
    val backgroundColor: Long = 0L,
    val defaultLinkColor: Long = 0xFF1E6FD9L,
    val codeBackgroundColor: Long = 0xFFF3F3F3L,
    val preBackgroundColor: Long = 0xFFF3F3F3L,
    val padding: Float = 0f,
    val paragraphSpacing: Float = 8f,
    val listIndent: Float = 24f,
    val codeFontSizeRatio: Float = 0.9f,
    val prePadding: Float = 8f,
    val preBorderRadius: Float = 4f,
    val imageLoadFailedText: String = "",
    val imageAltFontSizeRatio: Float = 0.9f,
    val showImageLoadingPlaceholder: Boolean = true,
    val selectionColor: Long = 0x663399FFL,
    val followSystemTheme: Boolean = false,
    val prefersDarkTheme: Boolean = false,
    val algorithmicDarkeningAllowed: Boolean = false,
)
