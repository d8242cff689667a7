/*
 * Defines the public map context, with one method per map operation, each taking an options object
 * that holds its inputs and callbacks. MapContextImpl never reads those options or calls their
 * callbacks itself; it hands each object unchanged to its UniMapElement, so results come from the
 * element.
 */
package uts.sdk.modules.DCloudUniMapTencent

/**
 * Every method returns Unit, so even the getters (centre, scale, region) deliver their values only
 * through the success callback in their options.
 */
interface MapContext {
	fun moveAlong(options: MapContextMoveAlongOptions)
	fun translateMarker(options: MapContextTranslateMarkerOptions)
	fun addGroundOverlay(options: MapContextAddGroundOverlayOptions)
	fun updateGroundOverlay(options: MapContextUpdateGroundOverlayOptions)
	fun removeGroundOverlay(options: MapContextRemoveGroundOverlayOptions)
	fun getCenterLocation(options: MapContextGetCenterLocationOptions)
	fun addMarkers(options: MapContextAddMarkersOptions)
	fun removeMarkers(options: MapContextRemoveMarkersOptions)
	fun getScale(options: MapContextGetScaleOptions)
	fun moveToLocation(options: MapContextMoveToLocationOptions)
	fun getRegion(options: MapContextGetRegionOptions)
	fun includePoints(options: MapContextIncludePointsOptions)
}

/** Forwards each call to the map element. */
open class MapContextImpl(private val element: UniMapElement) : MapContext {
	/**
	 * The element is fixed at construction and the context holds no other state, so two contexts
	 * on one element behave the same.
	 */
	override fun moveAlong(options: MapContextMoveAlongOptions) = element.moveAlong(options)
	override fun translateMarker(options: MapContextTranslateMarkerOptions) = element.translateMarker(options)
	override fun addGroundOverlay(options: MapContextAddGroundOverlayOptions) = element.addGroundOverlay(options)
	override fun updateGroundOverlay(options: MapContextUpdateGroundOverlayOptions) = element.updateGroundOverlay(options)
	override fun removeGroundOverlay(options: MapContextRemoveGroundOverlayOptions) = element.removeGroundOverlay(options)
	override fun getCenterLocation(options: MapContextGetCenterLocationOptions) = element.getCenterLocation(options)
	override fun addMarkers(options: MapContextAddMarkersOptions) = element.addMarkers(options)
	override fun removeMarkers(options: MapContextRemoveMarkersOptions) = element.removeMarkers(options)
	override fun getScale(options: MapContextGetScaleOptions) = element.getScale(options)
	override fun moveToLocation(options: MapContextMoveToLocationOptions) = element.moveToLocation(options)
	override fun getRegion(options: MapContextGetRegionOptions) = element.getRegion(options)
	override fun includePoints(options: MapContextIncludePointsOptions) = element.includePoints(options)
}
