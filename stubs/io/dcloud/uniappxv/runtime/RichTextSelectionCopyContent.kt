// Stand-in for the runtime's rich-text copy content (io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent).
package io.dcloud.uniappxv.runtime

data class RichTextSelectionCopyContent(
    val plainText: String = "",
    val htmlFragment: String = "",
    val hasTable: Boolean = false,
    val hasImage: Boolean = false,
)
