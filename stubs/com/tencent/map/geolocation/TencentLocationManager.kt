// Stand-in for the Tencent location SDK's manager (com.tencent.map.geolocation.TencentLocationManager): takes
// fixes from Android's LocationManager (gps when allowed, network), and posts the foreground notification.
package com.tencent.map.geolocation

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.location.LocationManagerCompat

class TencentLocationManager private constructor(private val context: Context) {
    private val listeners = HashMap<TencentLocationListener, LocationListener>()
    private var foregroundId = 0

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun providers(request: TencentLocationRequest) =
        listOfNotNull(LocationManager.GPS_PROVIDER.takeIf { request.gps }, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }

    /** Returns 0 once updates are requested, 1 without the user's privacy consent, 2 with no source. */
    fun requestLocationUpdates(request: TencentLocationRequest, listener: TencentLocationListener): Int {
        if (!userAgreePrivacy) return 1
        val sources = providers(request).ifEmpty { return 2 }
        removeUpdates(listener)
        val bridge = object : LocationListener {
            override fun onLocationChanged(location: Location) = listener.onLocationChanged(TencentLocation(location), 0, "")
            override fun onProviderEnabled(provider: String) = listener.onStatusUpdate(provider, 1, "enabled")
            override fun onProviderDisabled(provider: String) = listener.onStatusUpdate(provider, 0, "disabled")
        }
        listeners[listener] = bridge
        for (source in sources) {
            locationManager.requestLocationUpdates(source, request.intervalMs, 0f, bridge, Looper.myLooper() ?: Looper.getMainLooper())
        }
        return 0
    }

    /** One fresh fix (or error 404 when none comes in time) on looper; same return codes as requestLocationUpdates. */
    fun requestSingleFreshLocation(request: TencentLocationRequest, listener: TencentLocationListener, looper: Looper): Int {
        if (!userAgreePrivacy) return 1
        val source = providers(request).firstOrNull { locationManager.isProviderEnabled(it) } ?: return 2
        LocationManagerCompat.getCurrentLocation(locationManager, source, null as CancellationSignal?, { Handler(looper).post(it) }) {
            if (it == null) listener.onLocationChanged(TencentLocation(Location(source)), 404, "timeout")
            else listener.onLocationChanged(TencentLocation(it), 0, "")
        }
        return 0
    }

    fun removeUpdates(listener: TencentLocationListener) {
        listeners.remove(listener)?.let { locationManager.removeUpdates(it) }
    }

    fun enableForegroundLocation(notificationId: Int, notification: Notification?) {
        if (notification == null) return
        foregroundId = notificationId
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, notification)
    }

    fun disableForegroundLocation(removeNotification: Boolean) {
        if (removeNotification && foregroundId != 0) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(foregroundId)
        }
        foregroundId = 0
    }

    companion object {
        private var instance: TencentLocationManager? = null
        private var userAgreePrivacy = false

        @JvmStatic
        fun setUserAgreePrivacy(agree: Boolean) {
            userAgreePrivacy = agree
        }

        /** One manager per application. */
        @JvmStatic
        fun getInstance(context: Context?): TencentLocationManager {
            val app = context!!.applicationContext
            return instance?.takeIf { it.context === app } ?: TencentLocationManager(app).also { instance = it }
        }
    }
}
