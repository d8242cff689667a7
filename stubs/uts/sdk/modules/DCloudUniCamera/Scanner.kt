// Stand-in for the camera module's barcode scanner (uts.sdk.modules.DCloudUniCamera): decodes with ZXing core.
package uts.sdk.modules.DCloudUniCamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.common.StringUtils
import com.google.zxing.multi.GenericMultipleBarcodeReader
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

class BarcodeInformation(val result: String, val scanType: String, val charset: String, val rawData: String, val scanArea: UTSJSONObject)

class ScreenShot(val bitmap: Bitmap)

interface AndroidScannerListener {
	fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?)
	fun onScanFailure(error: String)
	fun needZoom()
	fun onLight(light: Boolean)
}

class AndroidFrameScannerOptions(val image: ImageProxy, val scanType: UTSArray<String>, val screenShot: Boolean, val width: Int, val height: Int, val listener: AndroidScannerListener)

class AndroidPhotoScannerOptions(val context: Context, val filePath: String, val scanType: UTSArray<String>, val listener: AndroidScannerListener)

private val formatsByScanType = mapOf(
	"qrCode" to listOf(BarcodeFormat.QR_CODE),
	"barCode" to listOf(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
		BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED),
	"datamatrix" to listOf(BarcodeFormat.DATA_MATRIX),
	"pdf417" to listOf(BarcodeFormat.PDF_417)
)

class AndroidScanner {
	/** Scans the frame's luminance plane, turned upright, for every code; scan areas are scaled to options.width x height. */
	fun processScanBarCode(options: AndroidFrameScannerOptions) {
		val image = options.image
		try {
			val plane = image.planes[0]
			val w = image.width
			val h = image.height
			val deg = image.imageInfo.rotationDegrees
			val (fw, fh) = if (deg % 180 == 0) w to h else h to w
			val lum = ByteArray(w * h)
			for (y in 0 until h) for (x in 0 until w) {
				val (nx, ny) = when (deg) { 90 -> h - 1 - y to x; 180 -> w - 1 - x to h - 1 - y; 270 -> y to w - 1 - x; else -> x to y }
				lum[ny * fw + nx] = plane.buffer.get(y * plane.rowStride + x * plane.pixelStride)
			}
			val infos = decode(PlanarYUVLuminanceSource(lum, fw, fh, 0, 0, fw, fh, false), options.scanType, false, options.width.toFloat() / fw, options.height.toFloat() / fh)
			val shot = if (options.screenShot) ScreenShot(Bitmap.createBitmap(IntArray(fw * fh) { -0x1000000 or (lum[it].toInt() and 255) * 0x10101 }, fw, fh, Bitmap.Config.ARGB_8888)) else null
			options.listener.onScanSuccess(infos, shot)
		} catch (e: Exception) {
			options.listener.onScanFailure(e.toString())
		} finally {
			image.close()
		}
	}

	fun processScanBarCodeWithPhoto(options: AndroidPhotoScannerOptions) {
		val bitmap = BitmapFactory.decodeFile(options.filePath) ?: return options.listener.onScanFailure("cannot read image " + options.filePath)
		val pixels = IntArray(bitmap.width * bitmap.height)
		bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
		val infos = decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), options.scanType, true, 1f, 1f)
		if (infos.isEmpty()) options.listener.onScanFailure("no code found") else options.listener.onScanSuccess(infos, ScreenShot(bitmap))
	}

	private fun decode(source: LuminanceSource, scanType: UTSArray<String>, tryHarder: Boolean, sx: Float, sy: Float): UTSArray<BarcodeInformation> {
		val hints = HashMap<DecodeHintType, Any>()
		val formats = scanType.flatMap { formatsByScanType[it] ?: emptyList() }
		if (formats.isNotEmpty()) hints[DecodeHintType.POSSIBLE_FORMATS] = formats
		if (tryHarder) hints[DecodeHintType.TRY_HARDER] = true
		val results = try {
			GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
		} catch (e: NotFoundException) {
			emptyArray<Result>()
		}
		return UTSArray(results.map { information(it, sx, sy) })
	}

	@Suppress("UNCHECKED_CAST")
	private fun information(r: Result, sx: Float, sy: Float): BarcodeInformation {
		val segments = r.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
		val bytes = segments?.reduce { a, b -> a + b } ?: r.text.toByteArray()
		val xs = r.resultPoints.map { it.x }
		val ys = r.resultPoints.map { it.y }
		return BarcodeInformation(r.text, r.barcodeFormat.name, StringUtils.guessCharset(bytes, null).name(), Base64.encodeToString(bytes, Base64.NO_WRAP),
			_uO("x" to xs.min() * sx, "y" to ys.min() * sy, "width" to (xs.max() - xs.min()) * sx, "height" to (ys.max() - ys.min()) * sy))
	}
}

/** The device's scanner; null where the host has none. */
var androidScanner: AndroidScanner? = AndroidScanner()
