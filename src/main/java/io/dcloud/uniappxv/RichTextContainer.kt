package io.dcloud.uniappxv

/** A parent that keeps track of the rich text views laid out inside it. */
interface RichTextContainer {
    fun register(view: RichTextView)

    fun unregister(view: RichTextView)
}
