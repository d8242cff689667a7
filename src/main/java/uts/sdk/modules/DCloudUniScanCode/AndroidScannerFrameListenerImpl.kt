/*
 * Adapts the AndroidScannerListener interface to four function values given at construction. Each
 * scanner event goes straight to its own callback: success with barcodes and an optional
 * screenshot, a failure message, a zoom request, or a light change. The class keeps no other
 * state.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uts.UTSArray

import kotlin.properties.Delegates

import uts.sdk.modules.DCloudUniCamera.AndroidScannerListener
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot

open class AndroidScannerFrameListenerImpl(successCallback: (result: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) -> Unit, failCallback: (error: String) -> Unit, zoomCallback: () -> Unit, lightCallback: (light: Boolean) -> Unit) : AndroidScannerListener {
    /**
     * Delegates.notNull makes a read throw if this field has not been set yet, and init sets all
     * four fields.
     */
    private var successCallback: (result: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) -> Unit by Delegates.notNull()
    private var failCallback: (error: String) -> Unit by Delegates.notNull()
    private var zoomCallback: () -> Unit by Delegates.notNull()
    private var lightCallback: (light: Boolean) -> Unit by Delegates.notNull()
    init {
        this.successCallback = successCallback
        this.failCallback = failCallback
        this.zoomCallback = zoomCallback
        this.lightCallback = lightCallback
    }
    override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) {
        successCallback(barcodeInformation, screenShot)
    }
    override fun onScanFailure(error: String) {
        failCallback(error)
    }
    /**
     * No data is passed, so the callback must decide on its own how to zoom.
     */
    override fun needZoom() {
        zoomCallback()
    }
    /**
     * The light flag is forwarded exactly as the scanner reported it.
     */
    override fun onLight(light: Boolean) {
        lightCallback(light)
    }
}
