/*
 * Holds a latitude and a longitude in degrees, both mutable and compared by value.
 */
package uts.sdk.modules.DCloudUniMapTencent.latlng

data class LatLng(var latitude: Double, var longitude: Double)
