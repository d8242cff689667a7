/*
 * Shows images in an ImageView from any thread by posting the view update to the main looper.
 * drawImage copies an NV21 frame out of a ByteBuffer, then on a new thread encodes it to JPEG,
 * decodes that to a Bitmap, rotates it and posts the result. drawImageWithBitmap only posts. Both
 * use FIT_XY, which stretches the image to the view and ignores aspect ratio.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class DrawHelper {
    companion object {
        fun drawImageWithBitmap(imageView: ImageView, bitmap: Bitmap) {
            val mainHandler = Handler(Looper.getMainLooper());
            mainHandler.post {
                imageView.setImageBitmap(bitmap)
                imageView.scaleType = ImageView.ScaleType.FIT_XY
            }
        }
        fun drawImage(imageView: ImageView, width: Int, height: Int, rotationDegrees: Int, currentFrame: ByteBuffer?) {
            // A null frame draws nothing and reports nothing.
            if (currentFrame != null) {
                // 将ByteBuffer转换为字节数组
                val dst = ByteArray(currentFrame.remaining())
                // This reads every remaining byte and moves the buffer position to its limit, so
                // the worker thread works on its own copy.
                currentFrame[dst]

                // Each call starts a separate thread, so frames drawn in quick succession can
                // finish out of order.
                Thread {
                    try {
                        // 创建YuvImage对象
                        val yuvImage = YuvImage(dst, ImageFormat.NV21, width, height, null)

                        // 创建输出流并压缩为JPEG
                        val outputStream = ByteArrayOutputStream()
                        // 80 is the JPEG quality on a 0–100 scale, and the Rect covers the whole
                        // frame.
                        yuvImage.compressToJpeg(Rect(0, 0, width, height), 80, outputStream)

                        // 获取JPEG数据
                        var jpegData: ByteArray = outputStream.toByteArray()

                        // 解码JPEG为Bitmap
                        var bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.size)
                        // 旋转图像
                        val rotatedBitmap = rotateBitmap(bitmap, rotationDegrees.toFloat())

                        // 释放原始Bitmap的内存（旋转结果可能就是原图）
                        if (rotatedBitmap !== bitmap && !bitmap.isRecycled) {
                            // The original is recycled only when rotation produced a new bitmap,
                            // because the view will hold rotatedBitmap.
                            bitmap.recycle()
                        }
                        val mainHandler = Handler(Looper.getMainLooper());
                        // 更新UI
                        mainHandler.post {
                            imageView.setImageBitmap(rotatedBitmap)
                            imageView.scaleType = ImageView.ScaleType.FIT_XY
                        }
                    } catch (e: Exception) {
                        // On any failure the view keeps its previous image.
                        Log.e("DrawHelper", "格式转换失败: ${e.message}")
                    }
                }.start()
            }
        }
        // 旋转图像
        private fun rotateBitmap(bitmap: Bitmap,rotationDegrees:Float ): Bitmap {
            // With a 90-degree rotation, a 640×480 frame becomes 480×640, because createBitmap
            // sizes the output to the rotated bounds.
            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            // Passing true applies filtering, which smooths pixels when the rotation is not a
            // multiple of 90 degrees.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}
