// Stand-in for the runtime host's image loader interface (io.dcloud.uniappxv.adapter.ImageLoaderAdapter).
package io.dcloud.uniappxv.adapter

import io.dcloud.uniappxv.runtime.BitmapListener

interface ImageLoaderAdapter {
    /** Loads the image at uri, at least width x height when both are positive, and reports to listener. */
    fun loadBitmap(uri: String, width: Int, height: Int, listener: BitmapListener?): RequestHandle?

    interface RequestHandle {
        /** The listener hears nothing after this. */
        fun cancel()
    }
}
