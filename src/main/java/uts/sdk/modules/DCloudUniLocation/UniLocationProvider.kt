/*
 * Defines what every location provider offers. It answers one-shot getLocation requests and starts
 * foreground or background updates that stopLocationUpdate ends. It also registers change and
 * error listeners: each on call returns a Number, and each off call takes Any?. Each request
 * reports back through the callbacks inside its options object.
 */
package uts.sdk.modules.DCloudUniLocation

/**
 * A location provider that BuildConfig.UTSRegisterProviders names; UTSAndroid.getProvider creates it.
 */
interface UniLocationProvider {
	var id: String
	var description: String
	var isAppExist: Boolean?
	fun getLocation(options: GetLocationOptions)
	fun startLocationUpdate(options: StartLocationUpdateOptions)
	fun startLocationUpdateBackground(options: StartLocationUpdateBackgroundOptions)
	fun stopLocationUpdate(options: StopLocationUpdateOptions)
	fun onLocationChange(callback: (result: GetLocationSuccess) -> Unit): Number
	fun offLocationChange(callback: Any?)
	fun onLocationChangeError(callback: (result: IGetLocationFail) -> Unit): Number
	fun offLocationChangeError(callback: Any?)
}
