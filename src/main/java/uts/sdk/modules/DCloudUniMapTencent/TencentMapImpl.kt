/*
 * Keeps the map's state in memory and answers IInternalMap calls from it. Markers and ground
 * overlays sit in insertion-ordered maps keyed by id, alongside a centre and a scale. Each
 * operation with an ICallBack answers synchronously through answer, and fails when its id or
 * location is missing. The visible region and the include-points zoom both come from span, which
 * turns the scale into degrees from the view size. The lifecycle methods only record state.
 */
package uts.sdk.modules.DCloudUniMapTencent

import android.content.Context
import android.location.LocationManager
import android.view.View
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniMapTencent.ground.Bounds
import uts.sdk.modules.DCloudUniMapTencent.ground.Ground
import uts.sdk.modules.DCloudUniMapTencent.latlng.LatLng
import uts.sdk.modules.DCloudUniMapTencent.marker.MarkerModel
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow

/**
 * The map's state: markers, ground overlays, camera centre and scale. Drawing tiles and overlays is the
 * map SDK's renderer, which this app does not ship: the map's view stays a plain View.
 */
open class TencentMapImpl : IInternalMap {
	/**
	 * Built on first use from the activity, or from the app context when there is none; span and
	 * lastKnownLocation both use it.
	 */
	val view: View by lazy { View(UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()) }
	val markers = LinkedHashMap<Int, MarkerModel>()
	val grounds = LinkedHashMap<String, Ground>()
	var center = LatLng(0.0, 0.0)
	/**
	 * Only setIncludePoints changes the scale after this start value of 16, and it clamps the
	 * result to 3..20.
	 */
	private var scale = 16.0
	/** The last lifecycle step the activity handed on: created, started, resumed, paused, stopped or destroyed. */
	var state = "created"
		/**
		 * Only the lifecycle methods below write it, and each one sets its own fixed word.
		 */
		private set

	fun onStart() { state = "started" }
	fun onResume() { state = "resumed" }
	fun onPause() { state = "paused" }
	fun onStop() { state = "stopped" }
	fun onDestroy() { state = "destroyed" }

	/** Degrees of longitude and latitude that the view shows at the current centre and scale (256dp tiles). */
	private fun span(): Pair<Double, Double> {
		val metrics = view.resources.displayMetrics
		// Example: at scale 16 and density 2, 360 / (256 × 2 × 65536) = 360 / 33,554,432 ≈ 1.07e-5
		// degrees per pixel. Each step up in scale halves it.
		val degreesPerPixel = 360.0 / (256 * metrics.density * 2.0.pow(scale))
		// Before layout the view's size is 0, so the screen's size is used instead.
		val width = if (view.width > 0) view.width else metrics.widthPixels
		val height = if (view.height > 0) view.height else metrics.heightPixels
		// The first value is the longitude span and the second the latitude span, which is scaled
		// by cos(latitude). At latitude 60, 1000 px tall gives 1000 × 1.07e-5 × 0.5 ≈ 0.0054
		// degrees.
		return Pair(width * degreesPerPixel, height * degreesPerPixel * cos(Math.toRadians(center.latitude)))
	}

	override val region: Bounds
		get() {
			// Both spans are centred on center, so the corners lie half a span on each side.
			val (lngSpan, latSpan) = span()
			return Bounds(
				LatLng(center.latitude - latSpan / 2, center.longitude - lngSpan / 2),
				LatLng(center.latitude + latSpan / 2, center.longitude + lngSpan / 2)
			)
		}

	private fun answer(callback: ICallBack, errMsg: String? = null) {
		// A null errMsg means success and is sent as "ok"; any message turns the type into fail.
		callback.callback(linkedMapOf("type" to (if (errMsg == null) "success" else "fail"), "errMsg" to (errMsg ?: "ok")))
	}

	override fun moveAlong(markerId: Int, path: List<LatLng>, duration: Double?, callback: ICallBack) {
		// An unknown id fails with nothing moved. answer returns Unit, which is why its result can
		// be returned here.
		val marker = markers[markerId] ?: return answer(callback, "marker not found")
		// Only the final point is applied, at once. An empty path leaves the marker in place but
		// still answers success.
		path.lastOrNull()?.let {
			marker.latitude = it.latitude
			marker.longitude = it.longitude
		}
		answer(callback)
	}

	override fun translateMarker(markerId: Int, destination: LatLng, rotate: Double?, moveWithRotate: Boolean?, duration: Double?, callback: ICallBack) {
		val marker = markers[markerId] ?: return answer(callback, "marker not found")
		marker.latitude = destination.latitude
		marker.longitude = destination.longitude
		// A null rotate keeps the marker's previous rotation.
		if (rotate != null) marker.rotate = rotate
		answer(callback)
	}

	override fun addGroundOverlay(ground: Ground, callback: ICallBack) {
		// An existing id is replaced in place; the LinkedHashMap keeps its original position in
		// the order.
		grounds[ground.id] = ground
		answer(callback)
	}

	override fun updateGroundOverlay(ground: Ground, callback: ICallBack) {
		if (!grounds.containsKey(ground.id)) return answer(callback, "id not found")
		grounds[ground.id] = ground
		answer(callback)
	}

	override fun removeGroundOverlay(id: String, callback: ICallBack) {
		// remove returns null for an id that is absent, and that is the failure case.
		if (grounds.remove(id) == null) return answer(callback, "id not found")
		answer(callback)
	}

	override fun getCenterLocation(): LatLng = center

	override fun setMarkers(markers: List<MarkerModel>) {
		// Clearing first makes the call a full replacement. Within the list, a later marker with a
		// repeated id wins.
		this.markers.clear()
		addMarkers(markers)
	}

	override fun addMarkers(markers: List<MarkerModel>) {
		// A marker with an id already present replaces the old one.
		markers.forEach { this.markers[it.id] = it }
	}

	override fun removeMarkers(markerIds: List<Int>) {
		// Ids that are not present are ignored.
		markerIds.forEach { markers.remove(it) }
	}

	override fun getScale(): Double = scale

	/** Without a location, moves to the device's last known one. */
	override fun moveToLocation(location: LatLng?, callback: ICallBack) {
		// The explicit location is tried first, then the last known fix. If neither exists the
		// call fails and the centre stays as it was.
		center = location ?: lastKnownLocation() ?: return answer(callback, "current location not found")
		answer(callback)
	}

	private fun lastKnownLocation(): LatLng? {
		val manager = view.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
		return try {
			// The first enabled provider with a non-null last fix wins. Without location
			// permission, getLastKnownLocation throws SecurityException, which becomes null here
			// and leads to a failure.
			manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }?.let { LatLng(it.latitude, it.longitude) }
		} catch (e: SecurityException) {
			null
		}
	}

	/** Centres the map between the points and picks the largest scale that shows them all. */
	override fun setIncludePoints(points: List<LatLng>) {
		// With no points, neither the centre nor the scale changes.
		if (points.isEmpty()) return
		val south = points.minOf { it.latitude }
		val north = points.maxOf { it.latitude }
		val west = points.minOf { it.longitude }
		val east = points.maxOf { it.longitude }
		// The new centre is the middle of the points' bounding box, and span below is measured at
		// it.
		center = LatLng((south + north) / 2, (west + east) / 2)
		val (lngSpan, latSpan) = span()
		// Example: if the points need twice the visible width, log2(2) = 1 and scale 16 becomes
		// 15; a ratio of 0.3 gives 16 + 1.74, floored to 17. A single point makes both ratios 0,
		// log2 gives -Infinity, the scale becomes +Infinity, and the clamp turns it into 20.
		scale = floor(scale - log2(max((east - west) / lngSpan, (north - south) / latSpan))).coerceIn(3.0, 20.0)
	}
}
