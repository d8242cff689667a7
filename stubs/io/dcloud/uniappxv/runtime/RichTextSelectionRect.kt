// Stand-in for the runtime's rich-text selection rectangle (io.dcloud.uniappxv.runtime.RichTextSelectionRect).
package io.dcloud.uniappxv.runtime

data class RichTextSelectionRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
