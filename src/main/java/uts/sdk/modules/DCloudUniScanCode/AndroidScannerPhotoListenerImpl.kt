/*
 * Adapts AndroidScannerListener to just two callbacks, one for success and one for failure. The
 * zoom and light events are accepted but have no effect.
 */
package uts.sdk.modules.DCloudUniScanCode

import io.dcloud.uts.UTSArray

import kotlin.properties.Delegates

import uts.sdk.modules.DCloudUniCamera.AndroidScannerListener
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot

open class AndroidScannerPhotoListenerImpl(successCallback: (result: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) -> Unit, failCallback: (error: String) -> Unit) : AndroidScannerListener {
    private var successCallback: (result: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) -> Unit by Delegates.notNull()
    private var failCallback: (error: String) -> Unit by Delegates.notNull()
    /**
     * Both fields are set here, so a later read of either one never hits the notNull delegate's
     * exception.
     */
    init {
        this.successCallback = successCallback
        this.failCallback = failCallback
    }
    override fun onScanSuccess(barcodeInformation: UTSArray<BarcodeInformation>, screenShot: ScreenShot?) {
        successCallback(barcodeInformation, screenShot)
    }
    override fun onScanFailure(error: String) {
        failCallback(error)
    }
    /**
     * A zoom request from the scanner gets no response here.
     */
    override fun needZoom() {
    }
    /**
     * Light changes are dropped as well.
     */
    override fun onLight(light: Boolean) {
    }
}
