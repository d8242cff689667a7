// Stand-in for the Tencent location SDK's request (com.tencent.map.geolocation.TencentLocationRequest).
package com.tencent.map.geolocation

class TencentLocationRequest private constructor() {
    internal var intervalMs = 10000L
    internal var gps = true

    fun setInterval(interval: Long): TencentLocationRequest {
        intervalMs = interval
        return this
    }

    fun setAllowGPS(allowGPS: Boolean): TencentLocationRequest {
        gps = allowGPS
        return this
    }

    companion object {
        @JvmStatic
        fun create() = TencentLocationRequest()
    }
}
