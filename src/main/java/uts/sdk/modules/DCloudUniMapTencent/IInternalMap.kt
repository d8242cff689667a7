/*
 * Declares the map operations below the public MapContext, in native types: Int marker ids, Double
 * values and LatLng points. Operations that can fail answer through an ICallBack. Marker setters
 * and setIncludePoints return nothing, and the centre, scale and region are read directly.
 */
package uts.sdk.modules.DCloudUniMapTencent

import uts.sdk.modules.DCloudUniMapTencent.ground.Bounds
import uts.sdk.modules.DCloudUniMapTencent.ground.Ground
import uts.sdk.modules.DCloudUniMapTencent.latlng.LatLng
import uts.sdk.modules.DCloudUniMapTencent.marker.MarkerModel

/** Answers each call with a LinkedHashMap of "type" ("success" or "fail") and "errMsg". */
interface ICallBack {
	fun callback(res: Any?)
}

interface IInternalMap {
	/**
	 * TencentMapImpl computes the region on each read from its centre, scale and view size.
	 */
	val region: Bounds
	fun moveAlong(markerId: Int, path: List<LatLng>, duration: Double?, callback: ICallBack)
	fun translateMarker(markerId: Int, destination: LatLng, rotate: Double?, moveWithRotate: Boolean?, duration: Double?, callback: ICallBack)
	fun addGroundOverlay(ground: Ground, callback: ICallBack)
	fun updateGroundOverlay(ground: Ground, callback: ICallBack)
	fun removeGroundOverlay(id: String, callback: ICallBack)
	fun getCenterLocation(): LatLng
	/**
	 * In TencentMapImpl, setMarkers replaces every marker, while addMarkers adds markers or
	 * replaces those with the same id.
	 */
	fun setMarkers(markers: List<MarkerModel>)
	fun addMarkers(markers: List<MarkerModel>)
	fun removeMarkers(markerIds: List<Int>)
	fun getScale(): Double
	fun moveToLocation(location: LatLng?, callback: ICallBack)
	fun setIncludePoints(points: List<LatLng>)
}
