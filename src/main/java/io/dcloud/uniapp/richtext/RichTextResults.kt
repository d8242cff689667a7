package io.dcloud.uniapp.richtext

/** Native code builds these through their primary constructors; positions and sizes are in dp. */
data class RichTextHtmlUpdateInfo(val preserveHostPresentation: Boolean)

/** accepted: the host will answer later with onImageBitmapReady or onImageFailed. */
data class RichTextImageRequestResult(val accepted: Boolean)

/**
 * top and height are content positions in dp, as onDraw compares them with windowTop.
 */
data class RichTextTileSnapshot(val index: Int, val top: Float, val height: Float, val dirty: Boolean)

data class RichTextTilePoolStats(val slotCount: Int, val activeTiles: Int, val trimmed: Boolean)

enum class RichTextSelectionHandle { START, END }

data class RichTextSelectionUpdateResult(val changed: Boolean, val start: Int, val end: Int)

data class RichTextSelectionCopyContent(val plainText: String, val htmlFragment: String, val hasTable: Boolean, val hasImage: Boolean)

/**
 * These are content coordinates in dp before scrolling; onDraw shifts by the scroll.
 */
data class RichTextSelectionRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

data class RichTextFirstScreenMetrics(val firstScreenChars: Int, val firstBatchBlocks: Int, val firstDrawComplete: Boolean)
