/*
 * Single-method callbacks the rich text engine calls on a height change, a link or image tap, or
 * an image request, whose result says whether the host answers later.
 */
package io.dcloud.uniapp.richtext

fun interface RichTextHeightChangedCallback {
    fun onHeightChanged(height: Float)
}

fun interface RichTextLinkClickedCallback {
    fun onLinkClicked(href: String)
}

fun interface RichTextImageClickedCallback {
    fun onImageClicked(src: String)
}

fun interface RichTextImageRequestCallback {
    fun onImageRequested(url: String): RichTextImageRequestResult?
}

fun interface RichTextImageRequestV2Callback {
    fun onImageRequested(url: String, visibility: Int): RichTextImageRequestResult?
}
