/*
 * Provides location through the Tencent location SDK. getLocation checks the manifest key and asks
 * for fine-location permission, then requests one fresh fix on the main looper.
 * startLocationUpdate and startLocationUpdateBackground share requestLocation, which registers
 * this object as the SDK's listener. Fixes and GPS status events from that listener go to the
 * single success and error callbacks stored by onLocationChange and onLocationChangeError. Every
 * entry point sets the SDK's privacy-agreement flag before its first SDK call. The one-shot path
 * keeps its options in a field, so its failures reach the options of whichever getLocation call
 * ran last.
 */
package uts.sdk.modules.DCloudUniLocationTencent

import android.app.Notification
import android.content.pm.PackageManager
import android.os.Looper

import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.json.IJsonStringify

import uts.sdk.modules.DCloudUniLocation.GetLocationFailImpl
import uts.sdk.modules.DCloudUniLocation.GetLocationOptions
import uts.sdk.modules.DCloudUniLocation.GetLocationSuccess
import uts.sdk.modules.DCloudUniLocation.IGetLocationFail
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateBackgroundOptions
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateOptions
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateSuccess
import uts.sdk.modules.DCloudUniLocation.StopLocationUpdateOptions

open class UniLocationTencentProviderImpl: UniLocationTencentProvider, IJsonStringify, TencentLocationListener {
    override var id: String = "tencent"
    override var description: String = "腾讯定位"
    /**
     * Stays null in this class and is only read by toJSON.
     */
    override var isAppExist: Boolean? = null
    /**
     * Written by getLocation and read only by the one-argument failedAction.
     */
    private var locationOptions:GetLocationOptions? = null
    /**
     * Created on the first requestLocation and reused afterwards; stopLocationUpdate uses safe
     * calls, so stopping before any start does nothing.
     */
    private var locationManager:TencentLocationManager?=null
    private var locationUpdateCallback: ((GetLocationSuccess) -> Unit)? = null
    private var locationUpdateErrorCallback: ((IGetLocationFail) -> Unit)? = null
    /**
     * Set by each start path just before requestLocation; when true, requestLocation turns on
     * foreground location with notif.
     */
    private var isBackgroundLocation: Boolean = false
    /**
     * Passed to the SDK only when a background start runs, so setNotification has to be called
     * before startLocationUpdateBackground for it to take effect.
     */
    open var notif: Notification? = null

    /**
     * Reports to the options stored by the last getLocation call; a start reports to its own
     * options through the overload below.
     */
    private fun failedAction(errCode: Number) {
        val fail = GetLocationFailImpl(errCode)
        if(this.locationOptions != null){
            if(this.locationOptions!!.fail != null){
                this.locationOptions!!.fail?.invoke(fail)
            }
        }

        if(this.locationOptions != null){
            if(this.locationOptions!!.complete != null){
                this.locationOptions!!.complete?.invoke(fail)
            }
        }
    }
    /**
     * The same error object goes to fail and then to complete; either may be null and is then
     * skipped.
     */
    private fun failedAction(errCode: Number, fail: ((IGetLocationFail) -> Unit)?, complete: ((Any) -> Unit)?) {
        val err = GetLocationFailImpl(errCode)
        fail?.invoke(err)
        complete?.invoke(err)
    }
    override fun getLocation(options: GetLocationOptions) {
        // The options are stored before the config check so that failedAction can reach the
        // callbacks of this call.
        locationOptions = options
        if(!checkLocationConfig()){
            failedAction(1505605)
            return
        }
        TencentLocationManager.setUserAgreePrivacy(true)
        UTSAndroid.requestSystemPermission(
            UTSAndroid.getUniActivity()!!,
            _uA("android.permission.ACCESS_FINE_LOCATION"),
            { allRight, _ ->
                if (allRight) {
                    getLocationImpl(options)
                }
            },
            { _, _ ->
                this.failedAction(1505003)
            })
    }

    /**
     * The Tencent key is the application meta-data "TencentMapSDK"; missing or empty fails with 1505605.
     */
    private fun checkLocationConfig(): Boolean {
        val context = UTSAndroid.getAppContext()!!
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return !info.metaData?.get("TencentMapSDK")?.toString().isNullOrEmpty()
    }

    /**
     * One fresh fix through the SDK.
     */
    private fun getLocationImpl(options: GetLocationOptions) {
        val request = TencentLocationRequest.create()
        request.setAllowGPS(true)
        // The result arrives on the main looper; a fix with a non-zero error reports 1505600
        // through the stored options, while a successful fix goes straight to this call's options.
        val code = TencentLocationManager.getInstance(UTSAndroid.getAppContext()).requestSingleFreshLocation(request, object : TencentLocationListener {
            override fun onLocationChanged(location: TencentLocation, error: Int, reason: String) {
                if (error != 0) {
                    failedAction(1505600)
                    return
                }
                // Accuracy fills two argument positions and the sixth argument is always 0, in the
                // same order as in onLocationChanged.
                val res = GetLocationSuccess(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getAccuracy(), location.getAltitude(), 0, location.getAccuracy(), location.getAddress())
                options.success?.invoke(res)
                options.complete?.invoke(res)
            }

            override fun onStatusUpdate(name: String, status: Int, desc: String) {}
        }, Looper.getMainLooper())
        // A non-zero return means the SDK refused the request; it then fails with 1505602 and no
        // fix will be delivered.
        if (code != 0) {
            failedAction(1505602)
        }
    }

    override fun startLocationUpdate(locationOptions: StartLocationUpdateOptions) {
        if(!checkLocationConfig()){
            failedAction(1505605, locationOptions.fail, locationOptions.complete)
            return
        }
        TencentLocationManager.setUserAgreePrivacy(true)
        // Resetting the flag keeps an earlier background start from turning on foreground location
        // for this foreground start.
        isBackgroundLocation = false
        requestLocation(locationOptions)
    }

     open fun requestLocation(locationOptions: StartLocationUpdateOptions){
        if (locationOptions.type != null){
            // The check ignores case: "gcj02" uppercases to "GCJ02" and passes, while "WGS84"
            // fails with 1505607 before anything is requested; a null type skips the check.
            val isNormal = if (locationOptions.type!!.toUpperCase() == "GCJ-02") {
                true
            } else if (locationOptions.type!!.toUpperCase() == "GCJ02") {
                true
            } else {
                false
            }
            if (!isNormal) {
                val fail = GetLocationFailImpl(1505607)
                if (locationOptions.fail != null) {
                    locationOptions.fail?.invoke(fail)
                }

                if (locationOptions.complete != null) {
                    locationOptions?.complete!!.invoke(fail)
                }
                return
            }
        }

        if (locationManager == null){
            locationManager = TencentLocationManager.getInstance(UTSAndroid.getAppContext())
        }

        val request = TencentLocationRequest.create()
        request.setAllowGPS(true)
        // Asks the SDK for a fix every 2000 ms.
        request.setInterval(2000)

        if (isBackgroundLocation){
            locationManager?.enableForegroundLocation(1001,notif)
        }

        // Success and an empty complete object are reported as soon as the listener is registered,
        // before any fix arrives.
        locationManager!!.requestLocationUpdates(request, this)
        if(locationOptions.success != null){
            locationOptions.success?.invoke(StartLocationUpdateSuccess())
        }

        if(locationOptions.complete != null){
            locationOptions.complete?.invoke(_uO())
        }
    }

    open fun setNotification(notif: Notification){
        this.notif = notif
    }

    override fun stopLocationUpdate(options: StopLocationUpdateOptions) {
        // Clearing both callbacks drops any SDK events still in flight; foreground location is
        // disabled even when only a foreground start was made.
        locationUpdateCallback = null
        locationUpdateErrorCallback = null
        locationManager?.removeUpdates(this)
        locationManager?.disableForegroundLocation(true)
    }

    /**
     * There is a single slot, so a new registration replaces the old one; the returned id is
     * always 0 and offLocationChange clears the slot whatever id it gets.
     */
    override fun onLocationChange(result: (GetLocationSuccess) -> Unit): Number {
        locationUpdateCallback = result
        return 0
    }

    override fun offLocationChange(id: Any?) {
        locationUpdateCallback = null
    }

    override fun onLocationChangeError(result: (IGetLocationFail) -> Unit): Number {
        locationUpdateErrorCallback = result
        return 0
    }

    override fun offLocationChangeError(id: Any?) {
        locationUpdateErrorCallback = null
    }

    override fun startLocationUpdateBackground(options: StartLocationUpdateBackgroundOptions) {
        if(!checkLocationConfig()){
            failedAction(1505605, options.fail, options.complete)
            return
        }
        TencentLocationManager.setUserAgreePrivacy(true)
        isBackgroundLocation = true
        // The background options are repacked into foreground options so that one requestLocation
        // path serves both modes.
        requestLocation(StartLocationUpdateOptions(options.provider, options.type, options.success, options.fail, options.complete))
    }

    override fun onLocationChanged(location: TencentLocation, error: Int, reason: String) {
        // An update without a fix goes to the error listener, as getLocationImpl reports it.
        if (error != 0) {
            locationUpdateErrorCallback?.invoke(GetLocationFailImpl(1505600))
            return
        }
        val locationVal = GetLocationSuccess(
            location.getLatitude(),
            location.getLongitude(),
            location.getSpeed(),
            location.getAccuracy(),
            location.getAltitude(),
            0,
            location.getAccuracy(),
            location.getAddress()
        )
        // A fix is dropped when no listener is registered.
        if(locationUpdateCallback != null){
            locationUpdateCallback?.invoke(locationVal)
        }
    }

    override fun onStatusUpdate(name: String, status: Int, desc: String) {
        // A GPS status of 0 goes to the error listener with 1505003, the same code getLocation
        // uses when permission is denied.
        if(name == "gps" && status == 0) {
            if(locationUpdateErrorCallback != null){
                locationUpdateErrorCallback!!.invoke(GetLocationFailImpl(1505003))
            }
        }
    }

    /**
     * The result holds only id, description and isAppExist; isAppExist can be null.
     */
    override fun toJSON():Any {
        val obj = UTSJSONObject()
        obj["id"] = id
        obj["description"] = description
        obj["isAppExist"] = isAppExist
        return obj
    }

}
