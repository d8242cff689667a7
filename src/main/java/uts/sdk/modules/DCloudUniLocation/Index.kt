/*
 * Provides one-shot location, continuous foreground or background location updates, and listener
 * registries for location changes and errors. Each entry point turns an explicit provider name, or
 * else the coordinate type, into a provider name and looks the provider up through
 * UTSAndroid.getProvider. Only one continuous session can run at a time: selectedProvider and
 * locationProvider hold it, and stopLocationUpdate clears it. The provider pushes fixes and errors
 * into registerLocationChange and registerLocationChangeError, which pass each one to the
 * callbacks added by onLocationChange and onLocationChangeError.
 */
package uts.sdk.modules.DCloudUniLocation

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.LocationManager

import io.dcloud.uni.getlocation.R
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.getProvider
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

import java.util.HashMap
import java.util.Locale

val LocationUniErrorSubject = "uni-location"

/**
 * Lookup table of the known error codes; getLocationErrorCode uses it only to check whether a code
 * is known, not to read the message.
 */
val LocationUniErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(1505003, "maybe not turn on the system location permission."),
		_uA(1505004, "maybe not obtain GPS Permission."),
		_uA(1505600, "location fail: timeout"),
		_uA(1505601, "system location support wgs84 only."),
		_uA(1505602, "location fail: request error"),
		_uA(1505603, "The system failed to retrieve geocode for the location."),
		_uA(1505604, "Failed to get provider."),
		_uA(1505700, "system location not support geocode."),
		_uA(1505701, "Provider is not find,Please ensure that the device location function is turned on"),
		_uA(1505800, "Unauthorized access to high-accuracy location services."),
		_uA(1505605, "The Tencent api key is misconfigured."),
		_uA(1505607, "GCJ-02 support only."),
		_uA(1505608, "Only one provider can have continuous location updates enabled at a time."),
		_uA(1505702, "Missing background location configuration in iOS plist file：UIBackgroundModes->location ")
	)
)

/**
 * Change listeners keyed by the id that onLocationChange returns; a HashMap does not keep
 * insertion order, so listeners are not called in the order they were added.
 */
val locationChangeCallback = HashMap<Number, ((result: GetLocationSuccess) -> Unit)>()
/**
 * Last id issued; it starts at 0 so the first id is 1, and ids are never reused while the process
 * runs.
 */
var locationChangeIndex:Number = 0

/**
 * Provider of the current or pending continuous session, kept so stopLocationUpdate can reach it;
 * stopping does not clear it.
 */
var locationProvider:UniLocationProvider? = null
/**
 * Name of the provider that owns the continuous session; null means a new session may start with
 * any provider.
 */
var selectedProvider:String? = null

/**
 * Looks up a provider and hands the whole request to it, without reading or changing the
 * continuous-session state.
 */
val getLocation = fun(options: GetLocationOptions) {
	// When both GPS and network location are off, fail and complete both receive the same 1505003
	// error object.
	if (!isLocationEnabled()) {
		val fail = GetLocationFailImpl(1505003)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}
	// An explicit provider wins over type; otherwise type "gcj02" gives "tencent", while "wgs84",
	// null or any other type gives "system".
	val providerName = options.provider ?: if (options.type == "wgs84") {
		"system"
	} else if (options.type == "gcj02") {
		"tencent"
	} else {
		"system"
	}
	// A provider that is not found becomes null here and is reported as 1505604.
	val provider = UTSAndroid.getProvider("location", providerName) as UniLocationProvider?
	if (provider != null) {
		provider.getLocation(options)
	} else {
		val fail = GetLocationFailImpl(1505604)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
	}
}

val startLocationUpdate = fun(options: StartLocationUpdateOptions) {
	if (!isLocationEnabled()) {
		val fail = GetLocationFailImpl(1505003)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}
	val providerName = options.provider ?: if (options.type == "wgs84") {
		"system"
	} else if (options.type == "gcj02") {
		"tencent"
	} else {
		"system"
	}
	// A new session starts only when none is active; otherwise the request is checked against the
	// active provider.
	if (selectedProvider == null) {
		locationProvider = UTSAndroid.getProvider("location", providerName) as UniLocationProvider?
		if(locationProvider != null){
			UTSAndroid.requestSystemPermission(
				UTSAndroid.getUniActivity()!!,
				_uA(Manifest.permission.ACCESS_FINE_LOCATION),
				{ _, _ ->
					selectedProvider = providerName
					// Listeners are connected before updates start so that the first fix already
					// reaches the registered callbacks.
					locationProvider!!.onLocationChange(registerLocationChange)
					locationProvider!!.onLocationChangeError(registerLocationChangeError)
					// A new options object wraps the caller's success and fail callbacks so they
					// can update selectedProvider, and passes complete through unchanged.
					locationProvider!!.startLocationUpdate(StartLocationUpdateOptions(
						provider = options.provider,
						type = options.type,
						success = fun(res){
							selectedProvider = providerName
							options.success?.invoke(res)
						},
						fail = fun(res){
							// Clearing the name after a failed start lets a later call try any
							// provider.
							selectedProvider = null
							options.fail?.invoke(res)
						},
						complete = options.complete
					))
				},
				{ _, _ ->
					selectedProvider = null
					// 1505004 is reported when the fine-location permission is denied.
					val error = GetLocationFailImpl(1505004)
					options.fail?.invoke(error)
					options.complete?.invoke(error)
				}
			)
		}else{
			selectedProvider = null
			val fail = GetLocationFailImpl(1505604)
			options.fail?.invoke(fail)
			options.complete?.invoke(fail)
		}
	} else {
		// Example: while "system" is streaming, a start with type "wgs84" succeeds without a new
		// request, but type "gcj02" resolves to "tencent" and fails with 1505608.
		if(selectedProvider == providerName){
			options.success?.invoke(StartLocationUpdateSuccess())
			options.complete?.invoke(_uO())
		}else{
			val error = GetLocationFailImpl(1505608)
			options.fail?.invoke(error)
			options.complete?.invoke(error)
		}
	}
}

/**
 * Clears the session first and reports success without waiting for the provider's own result; with
 * no provider held, only the callbacks run.
 */
val stopLocationUpdate = fun (options: StopLocationUpdateOptions) {
	selectedProvider = null
	locationProvider?.stopLocationUpdate(options)
	options.success?.invoke(StopLocationUpdateSuccess())
	options.complete?.invoke(_uO())
}

/**
 * Same flow as startLocationUpdate, but it also asks for background permission and gives the
 * provider a foreground notification.
 */
val startLocationUpdateBackground = fun(options: StartLocationUpdateBackgroundOptions) {
	if (!isLocationEnabled()) {
		val fail = GetLocationFailImpl(1505003)
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
		return
	}
	val providerName = options.provider ?: if (options.type == "wgs84") {
		"system"
	} else if (options.type == "gcj02") {
		"tencent"
	} else {
		"system"
	}
	if (selectedProvider == null) {
		locationProvider = UTSAndroid.getProvider("location", providerName) as UniLocationProvider?
		if (locationProvider != null) {
			// Fine and background location permissions are requested together in a single prompt.
			val permissionList = _uA(Manifest.permission.ACCESS_FINE_LOCATION)
			permissionList.push(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
			UTSAndroid.requestSystemPermission(
				UTSAndroid.getUniActivity()!!,
				permissionList,
				{ granted, _ ->
					if (granted) {
						// setNotification is not part of the provider interface, so it is called reflectively
						val method = locationProvider!!::class.java.getDeclaredMethod(
							"setNotification",
							Class.forName(
								"android.app.Notification"
							)
						)
						// setAccessible allows the call even when the provider's method is not
						// public; getDeclaredMethod only finds methods declared on the provider's
						// own class.
						method.setAccessible(true)
						// The notification is set before updates start; it may be null when the
						// notification service cannot be obtained.
						method.invoke(locationProvider, getBackgroundLocationNotification())

						locationProvider!!.onLocationChange(registerLocationChange)
						locationProvider!!.onLocationChangeError(registerLocationChangeError)
						locationProvider!!.startLocationUpdateBackground(StartLocationUpdateBackgroundOptions(
							provider = options.provider,
							type = options.type,
							success = fun(res){
								// Unlike the foreground path, the provider name is recorded only
								// after the provider reports success.
								selectedProvider = providerName
								options.success?.invoke(res)
							},
							fail = fun(res){
								selectedProvider = null
								options.fail?.invoke(res)
							},
							complete = options.complete
						))
					} else {
						selectedProvider = null
						val error = GetLocationFailImpl(1505004)
						options.fail?.invoke(error)
						options.complete?.invoke(error)
					}
				},
				{ granted, requestCodes ->
					if(numberEquals(requestCodes.length, 0)){
						selectedProvider = null
						val error = GetLocationFailImpl(1505004)
						options.fail?.invoke(error)
						options.complete?.invoke(error)
					}
				}
			)
		} else {
			selectedProvider = null
			val fail = GetLocationFailImpl(1505604)
			options.fail?.invoke(fail)
			options.complete?.invoke(fail)
		}
	} else {
		if(selectedProvider == providerName){
			options.success?.invoke(StartLocationUpdateSuccess())
			options.complete?.invoke(_uO())
		}else{
			val error = GetLocationFailImpl(1505608)
			options.fail?.invoke(error)
			options.complete?.invoke(error)
		}
	}
}

/**
 * Returns the code unchanged when it is known and 1505021 otherwise; for example, 1505600 stays
 * 1505600 and 42 becomes 1505021.
 */
fun getLocationErrorCode(errCode: Number): Number {
	val msg = LocationUniErrors.get(errCode)
	return if(msg == null){
		1505021
	}else{
		errCode
	}
}

fun isLocationEnabled(): Boolean {
	// Needs a current activity, because the !! throws when there is none.
	var locationManager = UTSAndroid.getUniActivity()!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

fun getBackgroundLocationNotification(): Notification? {
	var context = UTSAndroid.getUniActivity()!!
	val mNotificationBuilder: Notification.Builder
	// This is the only way the function returns null; a missing activity elsewhere throws instead.
	val notificationManager: NotificationManager = (UTSAndroid.getUniActivity()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?) ?: return null
	var channelId = "uni_app_uni_startLocationUpdateBackground_channel"
	var channelName = UTSAndroid.getUniActivity()!!.getString(R.string.uni_app_uni_location_notification_channel_name)
	// Creating a channel again with the same id does not add a second channel, so repeated
	// background starts reuse it.
	val channel = NotificationChannel(
		channelId,
		channelName,
		NotificationManager.IMPORTANCE_DEFAULT
	)
	channel.enableLights(true)
	channel.setShowBadge(true)
	notificationManager.createNotificationChannel(channel)
	mNotificationBuilder = Notification.Builder(context, channelId)

	// appName is left empty when the label lookup throws, so the title still formats.
	var appName = "";
	try {
		val applicationInfo =
			UTSAndroid.getUniActivity()!!.getPackageManager().getApplicationInfo(
				UTSAndroid.getUniActivity()!!.getPackageName(), 0
			)
		appName = UTSAndroid.getUniActivity()!!.getPackageManager()
			.getApplicationLabel(applicationInfo).toString()
	} catch (e: Throwable) {
		appName = "";
	}
	// The title resource is used as a format string, with the app label put in through
	// Locale.ENGLISH.
	mNotificationBuilder
		.setContentTitle(
			String.format(
				Locale.ENGLISH,
				UTSAndroid.getUniActivity()!!.getString(R.string.uni_app_uni_location_notification_content_title),
				appName
			)
		)
		.setContentText(UTSAndroid.getUniActivity()!!.getString(R.string.uni_app_uni_location_notification_content_text))
		.setWhen(System.currentTimeMillis())

	// getIdentifier returns 0 when the app has no "push_small" drawable, and the app icon is then
	// used as the small icon.
	var drawableId =
		context.getResources().getIdentifier("push_small", "drawable", context.getPackageName())
	if (drawableId <= 0) {
		mNotificationBuilder.setSmallIcon(context.getApplicationInfo().icon)
	} else {
		mNotificationBuilder.setSmallIcon(drawableId)
	}
	// The large icon uses the same lookup with "push" and the same fallback to the app icon.
	drawableId =
		context.getResources().getIdentifier("push", "drawable", context.getPackageName())
	var bitmap: Bitmap?
	if (drawableId <= 0) {
		bitmap = BitmapFactory.decodeResource(
			context.getResources(),
			context.getApplicationInfo().icon
		)
	} else {
		bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId)
	}
	// decodeResource returns null for resources it cannot decode as bitmaps, and the large icon is
	// then left unset.
	if (bitmap != null) {
		mNotificationBuilder.setLargeIcon(bitmap)
	}
	return mNotificationBuilder.build()
}

/**
 * Registers a listener and returns its id, which offLocationChange accepts to remove it.
 */
val onLocationChange = fun(callback: (result: GetLocationSuccess) -> Unit): Number {
	locationChangeIndex = locationChangeIndex.inc()
	locationChangeCallback.put(locationChangeIndex,callback)
	return locationChangeIndex
}

/**
 * A null argument removes every listener, a number removes by id, a function removes every entry
 * equal to it, and any other type is ignored.
 */
val offLocationChange = fun(callback: Any?) {
	if(callback == null){
		locationChangeCallback.clear()
	}else{
		if (UTSAndroid.`typeof`(callback) == "number") {
			locationChangeCallback.remove(callback as Number)
		} else if (UTSAndroid.`typeof`(callback) == "function") {
			// The loop runs over a copy of the entries, so removing entries inside it does not
			// break iteration.
			for (entry in locationChangeCallback.entries.toList()) {
				// If the same function was registered more than once, every one of its entries is
				// removed.
				if(entry.value == (callback as Function1<GetLocationSuccess, Unit>)){
					locationChangeCallback.remove(entry.key)
				}
			}
		}
	}
}

/**
 * The error registry keeps its own counter, so error ids and change ids overlap, both starting at
 * 1.
 */
var locationChangeErrorIndex:Number = 0
val locationChangeErrorCallback = HashMap<Number, ((result: IGetLocationFail) -> Unit)>()

/**
 * Works like onLocationChange, but for the error registry.
 */
val onLocationChangeError = fun(callback: (result: IGetLocationFail) -> Unit): Number {
	locationChangeErrorIndex = locationChangeErrorIndex.inc()
	locationChangeErrorCallback.put(locationChangeErrorIndex,callback)
	return locationChangeErrorIndex
}

/**
 * Follows the same removal rules as offLocationChange.
 */
val offLocationChangeError = fun(callback: Any?) {
	if(callback == null){
		locationChangeErrorCallback.clear()
	}else{
		if (UTSAndroid.`typeof`(callback) == "number") {
			locationChangeErrorCallback.remove(callback as Number)
		} else if (UTSAndroid.`typeof`(callback) == "function") {
			for (entry in locationChangeErrorCallback.entries.toList()) {
				if(entry.value == (callback as Function1<IGetLocationFail, Unit>)){
					locationChangeErrorCallback.remove(entry.key)
				}
			}
		}
	}
}

/**
 * Set as the provider's single change listener by both start functions; each fix is passed to
 * every registered callback.
 */
val registerLocationChange = fun(result: GetLocationSuccess){
	// Listeners are called on the thread that delivers the provider's callback, over a snapshot,
	// so a listener may remove itself.
	for (callback in locationChangeCallback.values.toList()) {
		callback.invoke(result)
	}
}

/**
 * Passes provider errors to every error listener, over a copy of the registry in the same way.
 */
val registerLocationChangeError = fun(result: IGetLocationFail){
	for (callback in locationChangeErrorCallback.values.toList()) {
		callback.invoke(result)
	}
}
