// Stand-in for the Tencent location SDK's fix (com.tencent.map.geolocation.TencentLocation): an Android fix,
// coordinates as Android reports them (no GCJ-02 shift), no address (the stand-in has no geocoder).
package com.tencent.map.geolocation

import android.location.Location

class TencentLocation(private val location: Location) {
    fun getLatitude(): Double = location.latitude
    fun getLongitude(): Double = location.longitude
    fun getSpeed(): Float = location.speed
    fun getAccuracy(): Float = location.accuracy
    fun getAltitude(): Double = location.altitude
    fun getAddress(): String? = null
}
