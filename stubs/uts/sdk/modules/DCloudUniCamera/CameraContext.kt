// Stand-in for the camera module's camera context (uts.sdk.modules.DCloudUniCamera): the camera device is not here, it hands over the frames it is given.
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.ImageProxy

class CameraContext {
	private var frameListener: ((image: ImageProxy) -> Unit)? = null

	fun onAndroidCameraOriginalFrame(callback: (image: ImageProxy) -> Unit) {
		frameListener = callback
	}

	fun offAndroidCameraOriginalFrame() {
		frameListener = null
	}

	/** The camera device hands over a frame; with no listener the frame is closed at once. */
	fun handOverFrame(image: ImageProxy) {
		frameListener?.invoke(image) ?: image.close()
	}
}

private val cameraContext = CameraContext()

fun createCameraContext(): CameraContext = cameraContext
