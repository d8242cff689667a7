/*
 * Declares the plain argument and result types of the map context: coordinates, bounds, marker
 * descriptions with anchor and callout, and one options class per MapContext method. Each options
 * class carries its inputs and callbacks, and complete is typed Any because it can receive either
 * result. Options for adding or removing markers, scale, region and include points declare no fail
 * callback.
 */
package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniapp.IUniError
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * Latitude comes before longitude, the same order LatLng uses.
 */
open class LocationObject(open var latitude: Number, open var longitude: Number) : UTSObject()

/**
 * The two opposite corners of a box, the same shape as ground.Bounds, and the form in which region
 * results and overlay bounds are given.
 */
open class MapBounds(open var southwest: LocationObject, open var northeast: LocationObject) : UTSObject()

/**
 * MarkerModel keeps its anchor as a float pair that defaults to 0.5 and 1.0.
 */
open class MarkerAnchor(open var x: Number, open var y: Number) : UTSObject()

/**
 * Only content is required. CalloutModel keeps the colours as Int and display as a Boolean,
 * whereas here they are strings.
 */
open class MarkerCallout(
	open var content: String,
	open var color: String? = null,
	open var fontSize: Number? = null,
	open var borderRadius: Number? = null,
	open var borderWidth: Number? = null,
	open var borderColor: String? = null,
	open var bgColor: String? = null,
	open var padding: Number? = null,
	open var display: String? = null,
	open var textAlign: String? = null,
) : UTSObject()

/**
 * Here id is a Number, but MarkerModel and IInternalMap use Int. The id, coordinates and iconPath
 * have no defaults and must be given.
 */
open class Marker(
	open var id: Number,
	open var latitude: Number,
	open var longitude: Number,
	open var iconPath: String,
	open var title: String? = null,
	open var rotate: Number? = null,
	open var alpha: Number? = null,
	open var width: Number? = null,
	open var height: Number? = null,
	open var ariaLabel: String? = null,
	open var anchor: MarkerAnchor? = null,
	open var callout: MarkerCallout? = null,
) : UTSObject()

/**
 * TencentMapImpl places the marker on the last point of path at once and answers success. An empty
 * path leaves the marker where it is, and an unknown markerId fails.
 */
open class MapContextMoveAlongOptions(
	open var markerId: Number,
	open var path: UTSArray<LocationObject>,
	open var duration: Number? = null,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * In TencentMapImpl the marker's rotation changes only when rotate is non-null, and a missing
 * marker fails with "marker not found".
 */
open class MapContextTranslateMarkerOptions(
	open var markerId: Number,
	open var destination: LocationObject,
	open var rotate: Number? = null,
	open var moveWithRotate: Boolean? = null,
	open var duration: Number? = null,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * The id keys the overlay: in TencentMapImpl, adding an id that already exists replaces the
 * earlier overlay.
 */
open class MapContextAddGroundOverlayOptions(
	open var id: String,
	open var src: String,
	open var bounds: MapBounds,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * TencentMapImpl fails with "id not found" unless an overlay with this id was added before.
 */
open class MapContextUpdateGroundOverlayOptions(
	open var id: String,
	open var src: String,
	open var bounds: MapBounds,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Removing an id that is not present fails, in the same way as an update.
 */
open class MapContextRemoveGroundOverlayOptions(
	open var id: String,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Unlike most options here, success receives a LocationObject rather than a UTSJSONObject.
 */
open class MapContextGetCenterLocationOptions(
	open var success: ((result: LocationObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Neither markers nor clear has a default, so both must be given.
 */
open class MapContextAddMarkersOptions(
	open var markers: UTSArray<Marker>,
	open var clear: Boolean,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * In TencentMapImpl, ids with no marker are skipped without an error.
 */
open class MapContextRemoveMarkersOptions(
	open var markerIds: UTSArray<Number>,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * In TencentMapImpl the scale starts at 16 and only setIncludePoints changes it, clamped to 3..20,
 * so it always falls in that range.
 */
open class MapContextGetScaleResult(open var scale: Number) : UTSObject()

open class MapContextGetScaleOptions(
	open var success: ((result: MapContextGetScaleResult) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Both coordinates may be null. IInternalMap.moveToLocation takes a nullable LatLng, and for null
 * TencentMapImpl uses the device's last known location or fails.
 */
open class MapContextMoveToLocationOptions(
	open var latitude: Number? = null,
	open var longitude: Number? = null,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var fail: ((result: IUniError) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * Holds the same corners as MapBounds, but as the result of getRegion.
 */
open class MapContextGetRegionResult(open var southwest: LocationObject, open var northeast: LocationObject) : UTSObject()

open class MapContextGetRegionOptions(
	open var success: ((result: MapContextGetRegionResult) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

/**
 * In TencentMapImpl an empty points list leaves both the centre and the scale unchanged.
 */
open class MapContextIncludePointsOptions(
	open var points: UTSArray<LocationObject>,
	open var success: ((result: UTSJSONObject) -> Unit)? = null,
	open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()
