// Stand-in for the runtime's bundled "system" location provider: fixes from Android's LocationManager, WGS84 only.
package uts.sdk.modules.DCloudUniLocationSystem

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniLocation.GetLocationFailImpl
import uts.sdk.modules.DCloudUniLocation.GetLocationOptions
import uts.sdk.modules.DCloudUniLocation.GetLocationSuccess
import uts.sdk.modules.DCloudUniLocation.IGetLocationFail
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateBackgroundOptions
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateOptions
import uts.sdk.modules.DCloudUniLocation.StartLocationUpdateSuccess
import uts.sdk.modules.DCloudUniLocation.StopLocationUpdateOptions
import uts.sdk.modules.DCloudUniLocation.UniLocationProvider

open class UniLocationSystemProviderImpl : UniLocationProvider, LocationListener {
    override var id: String = "system"
    override var description: String = "系统定位"
    override var isAppExist: Boolean? = null
    private var notif: Notification? = null
    private var updating: LocationManager? = null
    private var changeCallback: ((GetLocationSuccess) -> Unit)? = null
    private var errorCallback: ((IGetLocationFail) -> Unit)? = null

    private val context: Context
        get() = UTSAndroid.getAppContext()!!

    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Shown while background updates run; startLocationUpdateBackground looks it up on this class. */
    open fun setNotification(notif: Notification) {
        this.notif = notif
    }

    private fun failed(errCode: Number, fail: ((IGetLocationFail) -> Unit)?, complete: ((Any) -> Unit)?) {
        val error = GetLocationFailImpl(errCode)
        fail?.invoke(error)
        complete?.invoke(error)
    }

    private fun enabledProviders(manager: LocationManager) =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { manager.isProviderEnabled(it) }

    private fun isWgs84(type: String?) = type == null || type.uppercase() == "WGS84"

    private fun success(location: Location) = GetLocationSuccess(
        location.latitude, location.longitude, location.speed, location.accuracy, location.altitude,
        if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters else 0, location.accuracy, null
    )

    override fun getLocation(options: GetLocationOptions) {
        if (!isWgs84(options.type)) return failed(1505601, options.fail, options.complete)
        if (options.geocode == true) return failed(1505700, options.fail, options.complete)
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, _uA(Manifest.permission.ACCESS_FINE_LOCATION), { _, _ ->
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = enabledProviders(manager).firstOrNull()
            if (provider == null) {
                failed(1505701, options.fail, options.complete)
            } else {
                LocationManagerCompat.getCurrentLocation(manager, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(context)) {
                    if (it == null) {
                        failed(1505600, options.fail, options.complete)
                    } else {
                        val res = success(it)
                        options.success?.invoke(res)
                        options.complete?.invoke(res)
                    }
                }
            }
        }, { _, _ -> failed(1505004, options.fail, options.complete) })
    }

    override fun startLocationUpdate(options: StartLocationUpdateOptions) {
        if (!isWgs84(options.type)) return failed(1505601, options.fail, options.complete)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = enabledProviders(manager)
        if (providers.isEmpty()) return failed(1505701, options.fail, options.complete)
        updating?.removeUpdates(this)
        updating = manager
        for (provider in providers) {
            manager.requestLocationUpdates(provider, 2000L, 0f, this, Looper.getMainLooper())
        }
        options.success?.invoke(StartLocationUpdateSuccess())
        options.complete?.invoke(_uO())
    }

    override fun startLocationUpdateBackground(options: StartLocationUpdateBackgroundOptions) {
        startLocationUpdate(StartLocationUpdateOptions(options.provider, options.type, { res ->
            notif?.let { notificationManager.notify(NOTIFICATION_ID, it) }
            options.success?.invoke(res)
        }, options.fail, options.complete))
    }

    override fun stopLocationUpdate(options: StopLocationUpdateOptions) {
        updating?.removeUpdates(this)
        updating = null
        notificationManager.cancel(NOTIFICATION_ID)
    }

    override fun onLocationChange(callback: (result: GetLocationSuccess) -> Unit): Number {
        changeCallback = callback
        return 0
    }

    override fun offLocationChange(callback: Any?) {
        changeCallback = null
    }

    override fun onLocationChangeError(callback: (result: IGetLocationFail) -> Unit): Number {
        errorCallback = callback
        return 0
    }

    override fun offLocationChangeError(callback: Any?) {
        errorCallback = null
    }

    override fun onLocationChanged(location: Location) {
        changeCallback?.invoke(success(location))
    }

    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) errorCallback?.invoke(GetLocationFailImpl(1505003))
    }

    companion object {
        private const val NOTIFICATION_ID = 1002
    }
}
