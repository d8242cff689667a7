/*
 * Connects scan requests to a dialog page and to the camera module's scanner. scanCode builds a
 * pair of event names unique to each call and registers listeners for them with $on. It then opens
 * the "uni:scanCode" dialog page with those names and its options in the query string, and the
 * page reports back by emitting one of the two events. The native helpers feed camera frames or a
 * photo file into androidScanner and turn each BarcodeInformation into a Map before calling back.
 * The shared flag scanCodeSelectionShowStatus chooses between showing a selection view for several
 * codes and passing results straight through.
 */
package uts.sdk.modules.DCloudUniScanCode

import android.widget.ImageView

import androidx.camera.core.ImageProxy

import io.dcloud.uniapp.extapi.`$off`
import io.dcloud.uniapp.extapi.`$on`
import io.dcloud.uniapp.extapi.openDialogPage
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.io.IOException

import uts.sdk.modules.DCloudUniCamera.AndroidFrameScannerOptions
import uts.sdk.modules.DCloudUniCamera.AndroidPhotoScannerOptions
import uts.sdk.modules.DCloudUniCamera.BarcodeInformation
import uts.sdk.modules.DCloudUniCamera.ScreenShot
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageFail
import uts.sdk.modules.DCloudUniDialogPage.OpenDialogPageOptions
import uts.sdk.modules.DCloudUniCamera.androidScanner
import uts.sdk.modules.DCloudUniCamera.createCameraContext

/**
 * 扫码标记
 */
@JvmField
var scanCodeSelectionShowStatus = false

/**
 * 扫码服务,支持多码识别
 */
fun scanCode(options: ScanCodeOptions?) {
	// The current milliseconds are followed by a random integer below 10,000,000, so two calls in
	// the same millisecond are unlikely to share event names. For example, 1234 and 56 give
	// "123456".
	val uuid = Date.now().toString(10) + Math.floor(Math.random() * 10000000.0).toString(10);
	val successEventName = "uni_scan_code_" + uuid + "_success";
	val failEventName = "uni_scan_code_" + uuid + "_fail";
	val onlyFromCamera = options?.onlyFromCamera ?: false;

	var internalScanType = "";
	// Every entry after index 0 gets a leading comma, so ["qrCode","barCode"] becomes
	// "qrCode,barCode". A null or empty list leaves the string empty.
	options?.scanType?.forEach(fun(value: String, index: Number) {
		var scanType = value
		if (!numberEquals(index, 0)) {
			scanType = "," + scanType
		}
		internalScanType += scanType
	})

	// When no scan types are given, the scanType parameter is left out of the page URL entirely.
	var internalScanTypeArgStr = if (internalScanType.length != 0) {
		"&scanType=$internalScanType"
	} else {
		""
	}

	`$on`(successEventName, fun(res: UTSJSONObject) {
		// Both casts throw if the page emits the event without string values for result and
		// scanType.
		val result = res.get("result") as String
		val scanType = res.get("scanType") as String
		val scanCodeSuccess = ScanCodeSuccess(result = result, scanType = scanType)
		options?.success?.invoke(scanCodeSuccess)
		// complete receives the same object that success just received.
		options?.complete?.invoke(scanCodeSuccess)
	})

	`$on`(failEventName, fun(res: UTSJSONObject) {
		val scanCodeFail = ScanCodeFail();
		options?.fail?.invoke(scanCodeFail)
		options?.complete?.invoke(scanCodeFail)
	})

	openDialogPage(
		OpenDialogPageOptions(
			"uni:scanCode?successEventName=$successEventName&failEventName=$failEventName&onlyFromCamera=$onlyFromCamera$internalScanTypeArgStr",
			"zoom-fade-out",
			null,
			null,
			null,
			true,
			null,
			{ _: OpenDialogPageFail -> // 原生类型不支持异步错误回调自动成功回调
				// 这里其实是不知道什么时候成功回调被销毁了，页面关闭主动关闭了所有相关的注册监听。这里只能尝试销毁一下，因为可能是这一步触发或者打开页面阶段失败了，注销一下是否注册了事件监听，这里即使注销不存在的也不影响。
				`$off`(successEventName, null)
				`$off`(failEventName, null)
			}
		)
	)
}

/**
 * Copies the five fields into a Map under keys matching their field names, which is the form the
 * callbacks pass on.
 */
fun toBarcodeInformationMap(value: BarcodeInformation): Map<String, Any> {
	var map : Map<String, Any> = Map<String, Any>()
	map["result"] = value.result
	map["scanType"] = value.scanType
	map["charset"] = value.charset
	map["rawData"] = value.rawData
	map["scanArea"] = value.scanArea
	return map
}

fun toBarcodeInformationMaps(barcodeInformation: UTSArray<BarcodeInformation>): UTSArray<Map<String,Any>> {
	val result = UTSArray<Map<String,Any>>()
	barcodeInformation.forEach {info ->
		result.push(toBarcodeInformationMap(info))
	}
	return result
}

fun drawImage(element: UniElement, screenShot : ScreenShot){
	val androidView = element.androidView
	// The screenshot is drawn only when the element's native view is an ImageView; otherwise
	// nothing is drawn.
	if (androidView != null && androidView is ImageView) {
		DrawHelper.drawImageWithBitmap(androidView, screenShot.bitmap)
	}
}

/**
 * 主动设置扫码页面刷新状态
 */
fun setScanCodeSelectionShowStatus(show: Boolean) {
	scanCodeSelectionShowStatus = show
}

fun utsNativeProcessScanBarCode(
	scanType: UTSArray<String>, width: Number, height: Number,
	element: UniElement,
	showSelectViewCallback: (show: Boolean) -> Unit,
	attachTipViewCallback: (content: UTSArray<Map<String,Any>>) -> Unit,
	singleBarSuccessCallback: (content: UTSArray<Map<String,Any>>) -> Unit,
	failCallback: (errMsg: String) -> Unit,
	zoomCallback: () -> Unit,
	lightCallback: (light : Boolean) -> Unit
) {
	// If no camera context is returned, no frame listener is registered and no callback ever
	// fires.
	createCameraContext()?.run {
		this.onAndroidCameraOriginalFrame(fun(
			image: ImageProxy
		) {
			val scanner = androidScanner
			if (null == scanner) {
				// The frame is closed before returning, because CameraX keeps an unclosed
				// ImageProxy and holds back further frames.
				image.close()
				failCallback("scanner not found")
				return
			}

			scanner.processScanBarCode(
				AndroidFrameScannerOptions(image, scanType, true, width.toInt(), height.toInt(),
					AndroidScannerFrameListenerImpl(
						successCallback = fun(
							barcodeInformation: UTSArray<BarcodeInformation>,
							screenshot: ScreenShot?
						) {
							val res = toBarcodeInformationMaps(barcodeInformation)
							// 有多码且当前没有处理展示多码的逻辑，多码结果在 attachTipView 里处理
							if (barcodeInformation.length > 1 && screenshot !=null && !scanCodeSelectionShowStatus) {
								// 关闭循环扫码监听
								this.offAndroidCameraOriginalFrame()
								showSelectViewCallback(true)
								drawImage(element, screenshot)
								attachTipViewCallback(res)
							}else if(numberEquals(barcodeInformation.length, 0)) {

							}else{// 单码或者已经开始主动刷新绘制扫码结果区域 scanCodeSelectionShowStatus = true）
								// This branch also covers several codes with no screenshot, and
								// any result after the flag was set to true. All results are
								// passed on together.
								singleBarSuccessCallback(res)
							}
						},
						failCallback = fun(msg: String) {
							failCallback(msg)
						}, zoomCallback = fun() {
							zoomCallback()
						},
						lightCallback = fun(lightOn: Boolean) {
							lightCallback(lightOn)
						},
					)))
		})
	}
}


@Throws(IOException::class)
fun utsNativeProcessScanBarCodeWithPhoto(
	filePath: String,
	scanType: UTSArray<String>,
	singleBarSuccessCallback: (content: UTSArray<Map<String,Any>>) -> Unit,
	failCallback: (errMsg: String) -> Unit
) {
	// getAppContext() is force-unwrapped, so a null context throws here before any scan starts.
	val options = AndroidPhotoScannerOptions(
		UTSAndroid.getAppContext()!!, filePath, scanType,
		AndroidScannerPhotoListenerImpl(
			successCallback = fun(barcodeInformation: UTSArray<BarcodeInformation>, screenshot: ScreenShot?) {
				singleBarSuccessCallback(toBarcodeInformationMaps(barcodeInformation))
			},
			failCallback = fun(msg: String) {
				failCallback(msg)
			},
		)
	)
	// When androidScanner is null the call is skipped and neither callback runs.
	androidScanner?.processScanBarCodeWithPhoto(options)
}
