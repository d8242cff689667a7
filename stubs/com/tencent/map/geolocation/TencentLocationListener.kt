// Stand-in for the Tencent location SDK's listener (com.tencent.map.geolocation.TencentLocationListener).
package com.tencent.map.geolocation

interface TencentLocationListener {
    /** error is 0 for a fix; otherwise location holds no fix and reason says why. */
    fun onLocationChanged(location: TencentLocation, error: Int, reason: String)

    /** status 1: the named source (gps, network) was enabled, 0: disabled. */
    fun onStatusUpdate(name: String, status: Int, desc: String)
}
