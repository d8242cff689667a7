// Stand-in for the runtime host's bitmap loader (io.dcloud.uniappxv.adapter.BitmapLoader): decodes a file or
// content URI on a worker thread and reports on the main thread.
package io.dcloud.uniappxv.adapter

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uts.UTSAndroid
import java.io.FileInputStream
import java.util.concurrent.Executors

class BitmapLoader : ImageLoaderAdapter {
    override fun loadBitmap(uri: String, width: Int, height: Int, listener: BitmapListener?): ImageLoaderAdapter.RequestHandle {
        val main = Handler(Looper.getMainLooper())
        val handle = object : ImageLoaderAdapter.RequestHandle {
            @Volatile
            var cancelled = false

            override fun cancel() {
                cancelled = true
            }
        }
        worker.execute {
            val result = runCatching {
                val parsed = Uri.parse(uri)
                val input = if (parsed.scheme == "file") FileInputStream(parsed.path) else UTSAndroid.getAppContext()!!.contentResolver.openInputStream(parsed)
                val bytes = input!!.use { it.readBytes() }
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                var sample = 1
                while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2
                options.inJustDecodeBounds = false
                options.inSampleSize = sample
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: error("cannot decode $uri")
            }
            main.post {
                if (!handle.cancelled) result.fold({ listener?.onSuccess(it) }, { listener?.onFail("loadBitmap: ${it.message}") })
            }
        }
        return handle
    }

    private companion object {
        val worker = Executors.newCachedThreadPool()
    }
}
