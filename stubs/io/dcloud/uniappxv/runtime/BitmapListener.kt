// Stand-in for the runtime API's bitmap result listener (io.dcloud.uniappxv.runtime.BitmapListener).
package io.dcloud.uniappxv.runtime

import android.graphics.Bitmap

interface BitmapListener {
    fun onSuccess(bitmap: Bitmap)

    fun onFail(msg: String)
}
