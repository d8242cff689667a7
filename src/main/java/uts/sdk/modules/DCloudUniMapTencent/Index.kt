/*
 * Helpers for the Tencent map module: a table of error codes with messages, a function that
 * reduces unknown codes to the system-error code, a factory that finds a map element by id and
 * wraps it in MapContextImpl, and a conversion from a bridge location object to the SDK's LatLng.
 */
package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus

import uts.sdk.modules.DCloudUniMapTencent.latlng.LatLng

val UniMapErrorSubject = "uni-map"

val MapUniErrors: Map<Number, String> = Map(
	_uA(
		_uA(500001, "failed to obtain the latitude and longitude of the current map center"),
		_uA(500002, "current location not found"),
		_uA(500003, "marker not found"),
		_uA(500004, "create groundOverlay fail"),
		_uA(500005, "id not found"),
		_uA(500006, "network image loading failed"),
		_uA(500012, "system error")
	)
)

/**
 * Unknown codes fall back to the system error; for example 500003 stays 500003, while 123 becomes
 * 500012.
 */
fun getErrcode(errCode: Number): Number {
	if (MapUniErrors.get(errCode) == null) {
		return 500012
	}
	return errCode
}

val createMapContext: (String, ComponentPublicInstance?) -> MapContext? = fun(id: String, component: ComponentPublicInstance?): MapContext? {
	var map: UniMapElement? = null
	if (component == null) {
		// Without a component, look the map up on the topmost page
		val pages = getCurrentPages()
		if (pages.length > 0) {
			// The last entry of getCurrentPages is the topmost page; the selector is "#" followed
			// by the id.
			map = (pages[pages.length - 1] as UniPage).querySelector("#" + id) as UniMapElement?
		}
	} else {
		// The search starts at the parent of the component's root element, so a null element or
		// parent gives null.
		map = component.`$el`?.parentElement?.querySelector("#" + id) as UniMapElement?
	}
	if (map == null) {
		return null
	} else {
		return MapContextImpl(map)
	}
}

fun convertLatlng(bridgeLatlng: LocationObject): LatLng {
	// Both Number fields are converted to Double.
	return LatLng(bridgeLatlng.latitude.toDouble(), bridgeLatlng.longitude.toDouble())
}
