/*
 * Holds a ground overlay as value-compared data classes: an id, an image src, and Bounds giving
 * its southwest and northeast corners.
 */
package uts.sdk.modules.DCloudUniMapTencent.ground

import uts.sdk.modules.DCloudUniMapTencent.latlng.LatLng

data class Bounds(val southwest: LatLng, val northeast: LatLng)

data class Ground(val id: String, val src: String, val bounds: Bounds)
