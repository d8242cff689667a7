package io.dcloud.uniappxv

import android.graphics.Bitmap

/** Loads an image for rich text; done gets null when it fails. */
fun interface ImageLoader {
    /**
     * RichTextEngine posts what done receives to the main thread, so done may be called from any
     * thread.
     */
    fun load(url: String, done: (Bitmap?) -> Unit)
}
