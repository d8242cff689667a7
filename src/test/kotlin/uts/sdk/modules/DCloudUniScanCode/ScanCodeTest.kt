/*
 * Tests three paths of the scanCode module: opening the scan dialog page and routing its events
 * (index 0), decoding codes from an image file (index 3), and decoding camera frames handed over
 * through the camera context (index 2). Codes are drawn with QRCodeWriter into PNG files or into
 * hand-built luminance frames. Before each test, reset starts the app, installs a fresh
 * AndroidScanner, clears the list of opened dialog URLs, removes the frame listener and calls
 * index 1 with false. This keeps one test's state from leaking into the next.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.dcloud.uniapp.extapi.`$emit`
import io.dcloud.uniapp.extapi.openedDialogPageUrls
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.idleMain
import testsupport.options
import testsupport.startApp
import uts.sdk.modules.DCloudUniCamera.AndroidScanner
import uts.sdk.modules.DCloudUniCamera.androidScanner
import uts.sdk.modules.DCloudUniCamera.createCameraContext

@RunWith(RobolectricTestRunner::class)
class ScanCodeTest {
    /**
     * Lazy, so the first access in reset starts the app once for each test instance.
     */
    private val activity by lazy { startApp().get() }

    @Before
    fun reset() {
        activity
        androidScanner = AndroidScanner()
        openedDialogPageUrls.clear()
        createCameraContext().offAndroidCameraOriginalFrame()
        // Index 1 takes a flag and is reset to false here. The frames test shows that with true, a
        // frame with two codes reports both through the single callback instead of offering a
        // selection.
        callModule("_uni-scanCode", 1, false)
    }

    /**
     * Returns a 200 x 200 bit matrix for the text.
     */
    private fun qr(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)

    private fun png(text: String?): String {
        val m = text?.let { qr(it) }
        // Fills the 40000 pixels in row order: index i is x = i % 200, y = i / 200, and it is
        // black where the module is set. A null text gives an all-white image with no code.
        val bitmap = Bitmap.createBitmap(IntArray(40000) { if (m?.get(it % 200, it / 200) == true) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("scan", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** A camera frame whose luminance plane shows the given QR codes side by side. */
    private fun frame(vararg texts: String): ImageProxy {
        // Each code gets a 240-pixel-wide cell: 200 for the code plus a 20-pixel margin on each
        // side. Two codes give w = 480.
        val w = 240 * texts.size
        // A byte of -1 is 0xFF, which is white luminance.
        val lum = ByteArray(w * 240) { -1 }
        // Code k is drawn at x offset 20 + k*240 and y offset 20. For example, the second code's
        // top-left module lands at (260, 20).
        texts.forEachIndexed { k, t -> val m = qr(t); for (y in 0 until 200) for (x in 0 until 200) if (m[x, y]) lum[(y + 20) * w + x + 20 + k * 240] = 0 }
        // A single plane with a stride equal to the width, so pixel (x, y) is lum[y*w + x].
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(lum)
        }
        return object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, w, 240)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = 35
            override fun getHeight() = 240
            override fun getWidth() = w
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            /**
             * Rotation 0 and an identity matrix, so the frame is read unrotated.
             */
            override fun getImageInfo() = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, 0, Matrix(), 0)
            override fun getImage() = null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun results(f: ScriptFunction) = (f.last as UTSArray<Map<String, Any>>).map { it["result"] }

    @Test
    fun scanCodeOpensThePageAndReportsItsEvents() {
        val success = ScriptFunction(); val fail = ScriptFunction(); val complete = ScriptFunction()
        callModule("_uni-scanCode", 0, options("scanType" to _uA("qrCode", "barCode"), "success" to success.callback, "fail" to fail.callback, "complete" to complete.callback))
        val url = openedDialogPageUrls.single()
        // The URL carries generated event names, onlyFromCamera, and the scan types joined by
        // commas.
        assertTrue(url, url.startsWith("uni:scanCode?successEventName=uni_scan_code_") && url.endsWith("&onlyFromCamera=false&scanType=qrCode,barCode"))
        // Pulls the value of the <name>EventName query parameter out of the URL.
        fun event(name: String) = Regex("${name}EventName=([^&]+)").find(url)!!.groupValues[1]
        // Emitting on the page's success event delivers a ScanCodeSuccess to both success and
        // complete.
        `$emit`(event("success"), _uO("result" to "hello", "scanType" to "QR_CODE"))
        val res = success.last as ScanCodeSuccess
        assertEquals("hello" to "QR_CODE", res.result to res.scanType)
        assertEquals(res, complete.last)
        `$emit`(event("fail"), _uO())
        assertTrue(fail.last is ScanCodeFail && complete.last is ScanCodeFail)

        // Without scanType, the second opened URL carries no scanType parameter.
        callModule("_uni-scanCode", 0)
        assertFalse(openedDialogPageUrls[1].contains("scanType"))
    }

    @Test
    fun photoDecodesItsCodesOrFails() {
        val ok = ScriptFunction(); val err = ScriptFunction()
        val code = png("photo code")
        // The arguments are the file path, the allowed types, and the success and fail callbacks.
        callModule("_uni-scanCode", 3, code, _uA("qrCode"), ok.callback, err.callback)
        assertEquals(listOf("photo code"), results(ok))
        assertEquals("QR_CODE", (ok.last as UTSArray<Map<String, Any>>)[0]["scanType"])
        // A blank image fails, and so does a QR image when only barCode is allowed. So ok stays at
        // one call and err has two.
        callModule("_uni-scanCode", 3, png(null), _uA<String>(), ok.callback, err.callback)
        callModule("_uni-scanCode", 3, code, _uA("barCode"), ok.callback, err.callback)
        assertEquals(1, ok.calls.size)
        assertEquals(2, err.calls.size)
    }

    @Test
    fun framesReportOneCodeOrOfferASelection() {
        val view = ImageView(activity)
        val element = object : UniViewElementImpl() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : View?> getAndroidView(): T = view as T
        }
        val select = ScriptFunction(); val tip = ScriptFunction(); val single = ScriptFunction(); val fail = ScriptFunction()
        // Registers frame scanning with the types, a 480 x 240 size, the preview element, and the
        // select, tip, single and fail callbacks, followed by two callbacks this test does not
        // check.
        callModule("_uni-scanCode", 2, _uA("qrCode"), 480, 240, element, select.callback, tip.callback, single.callback, fail.callback,
            ScriptFunction().callback, ScriptFunction().callback)
        val camera = createCameraContext()
        // A frame with one code goes straight to the single callback.
        camera.handOverFrame(frame("one"))
        assertEquals(listOf("one"), results(single))

        // A frame with two codes calls select with true and sends both codes to tip. After the
        // main looper idles, the preview shows a 480-wide bitmap.
        camera.handOverFrame(frame("one", "two"))
        assertEquals(listOf(true), select.calls.single())
        assertEquals(setOf("one", "two"), results(tip).toSet())
        idleMain()
        assertEquals(480, (view.drawable as BitmapDrawable).bitmap.width)
        // While a selection is offered, the next frame is not reported, so single stays at one
        // call.
        camera.handOverFrame(frame("three"))
        assertEquals(1, single.calls.size)

        // After index 1 with true and a new registration, both codes of a two-code frame go
        // through single.
        callModule("_uni-scanCode", 1, true)
        callModule("_uni-scanCode", 2, _uA("qrCode"), 480, 240, element, select.callback, tip.callback, single.callback, fail.callback,
            ScriptFunction().callback, ScriptFunction().callback)
        camera.handOverFrame(frame("one", "two"))
        assertEquals(2, results(single).size)
        // Without a scanner, a frame is reported to fail as "scanner not found".
        androidScanner = null
        camera.handOverFrame(frame("one"))
        assertEquals("scanner not found", fail.last)
    }

    @Test(expected = UTSError::class)
    fun unknownMethodThrows() {
        callModule("_uni-scanCode", 9)
    }
}
