/*
 * Tests the map context API against a map element placed on a page of an app started under
 * Robolectric. Before every test, setUp builds a fresh app, page and element with id "map1", takes
 * the map implementation from the last registered activity lifecycle callback and opens a context
 * for that id. Each test drives the context, then checks both what the callbacks received and the
 * map's own state. Success results are JSON objects whose errMsg reads like "addMarkers:ok".
 * Failures arrive as MapContextFailImpl carrying a numeric error code.
 */
package uts.sdk.modules.DCloudUniMapTencent

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.runtime.ExtElementRegister
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.utsMapOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class MapContextTest {
	private lateinit var app: ActivityController<AppLaunchActivity>
	private lateinit var element: UniMapElement
	private lateinit var map: TencentMapImpl
	private lateinit var ctx: MapContext

	@Before
	fun setUp() {
		app = startApp()
		val page = app.get().runtime.createPage(1, "pages/map/map", utsMapOf())
		element = ExtElementRegister.createElement("map") as UniMapElement
		element.id = "map1"
		page.body.appendChild(element)
		// Takes the last registered lifecycle callback and assumes it is the one created for this
		// element by appendChild. Any callback registered after it would make this read a
		// different map.
		map = (UniActivityLifeCycleCallback.callbacks.last() as UTSActivityLifeCycleCallback).internalMap
		// The !! makes setup fail at once if the context cannot find "map1".
		ctx = createMapContext("map1", null)!!
	}

	/** Runs a call and returns what its complete callback got. */
	private fun complete(call: ((Any) -> Unit) -> Unit): Any {
		var result: Any? = null
		call { result = it }
		// The call must invoke its callback before returning. Otherwise result is still null and
		// this !! throws.
		return result!!
	}

	/**
	 * Only valid for success results. A failure object fails the cast to UTSJSONObject.
	 */
	private fun ok(result: Any) = (result as UTSJSONObject)["errMsg"]

	/**
	 * Only valid for failures. A success object fails the cast.
	 */
	private fun code(result: Any) = (result as MapContextFailImpl).errCode

	/**
	 * Latitude comes first, then longitude.
	 */
	private fun at(lat: Number, lng: Number) = LocationObject(lat, lng)

	@Test
	fun createMapContextFindsMapOnTopPageOrThroughComponent() {
		// A missing id returns null instead of throwing, both without a component here and with
		// one below.
		assertNull(createMapContext("missing", null))
		// Identity check: the map draws into exactly the element's Android view.
		assertTrue(map.view === element.getAndroidView<View>())
		// The component's root is appended under the same parent as the map, so component lookup
		// has a root to search from.
		val root = UniViewElementImpl().also { element.parentElement!!.appendChild(it) }
		val component = ComponentPublicInstance().apply { `$el` = root }
		assertNotNull(createMapContext("map1", component))
		assertNull(createMapContext("missing", component))
	}

	@Test
	fun markersMoveAlongAndTranslateAndMissingMarkerFails() {
		// Marker 1 sets a width and a callout with a short colour and display "ALWAYS". Marker 2
		// uses a path with a leading slash.
		val markers = _uA(Marker(1, 30, 120, "static/a.png", width = 20, callout = MarkerCallout("A", color = "#f00", display = "ALWAYS")), Marker(2, 31, 121, "/b.png"))
		assertEquals("addMarkers:ok", ok(complete { ctx.addMarkers(MapContextAddMarkersOptions(markers, false, complete = it)) }))
		assertEquals(setOf(1, 2), map.markers.keys)
		val first = map.markers[1]!!
		// The width is scaled by display density. For example, 20 at density 1.5 would give 30.0.
		assertEquals(20.0 * element.getAndroidView<View>().resources.displayMetrics.density, first.width)
		// The short form "#f00" expands to opaque red, 0xFFFF0000.
		assertEquals(0xFFFF0000.toInt(), first.callout!!.color)
		// The display value "ALWAYS" becomes true.
		assertTrue(first.callout!!.display)

		// By the time complete fires, the 1000 ms move has already placed the marker at the path's
		// last point (32, 122).
		assertEquals("moveAlong:ok", ok(complete { ctx.moveAlong(MapContextMoveAlongOptions(1, _uA(at(30.5, 120.5), at(32, 122)), 1000, complete = it)) }))
		assertEquals(32.0, first.latitude, 0.0)
		assertEquals(122.0, first.longitude, 0.0)
		assertEquals("translateMarker:ok", ok(complete { ctx.translateMarker(MapContextTranslateMarkerOptions(2, at(33, 123), rotate = 90, complete = it)) }))
		assertEquals(33.0, map.markers[2]!!.latitude, 0.0)
		assertEquals(90.0, map.markers[2]!!.rotate, 0.0)

		var failed: IUniError? = null
		// An unknown marker id 9 reports 500003 with the message "marker not found" to fail.
		// translateMarker gives the same code through complete.
		ctx.moveAlong(MapContextMoveAlongOptions(9, _uA(at(1, 1)), fail = { failed = it }))
		assertEquals(500003, failed!!.errCode)
		assertEquals("marker not found", failed!!.errMsg)
		assertEquals(500003, code(complete { ctx.translateMarker(MapContextTranslateMarkerOptions(9, at(1, 1), complete = it)) }))

		ctx.removeMarkers(MapContextRemoveMarkersOptions(_uA(1)))
		assertEquals(setOf(2), map.markers.keys)
		// With the clear flag set to true, adding replaces every existing marker instead of
		// merging, so only 3 is left.
		ctx.addMarkers(MapContextAddMarkersOptions(_uA(Marker(3, 1, 1, "c.png")), true))
		assertEquals(setOf(3), map.markers.keys)
	}

	@Test
	fun groundOverlayAddUpdateRemove() {
		val bounds = MapBounds(at(30, 120), at(31, 121))
		assertEquals("addGroundOverlay:ok", ok(complete { ctx.addGroundOverlay(MapContextAddGroundOverlayOptions("g1", "static/g.png", bounds, complete = it)) }))
		// A relative src is stored as a resolved path ending in "/static/g.png".
		assertTrue(map.grounds["g1"]!!.src.endsWith("/static/g.png"))
		val moved = MapBounds(at(40, 110), at(41, 111))
		assertEquals("updateGroundOverlay:ok", ok(complete { ctx.updateGroundOverlay(MapContextUpdateGroundOverlayOptions("g1", "/g2.png", moved, complete = it)) }))
		assertEquals(40.0, map.grounds["g1"]!!.bounds.southwest.latitude, 0.0)
		// Updating an unknown id fails with 500012. Removing an id that is already gone fails with
		// 500005.
		assertEquals(500012, code(complete { ctx.updateGroundOverlay(MapContextUpdateGroundOverlayOptions("nope", "/g2.png", moved, complete = it)) }))
		assertEquals("removeGroundOverlay:ok", ok(complete { ctx.removeGroundOverlay(MapContextRemoveGroundOverlayOptions("g1", complete = it)) }))
		assertTrue(map.grounds.isEmpty())
		assertEquals(500005, code(complete { ctx.removeGroundOverlay(MapContextRemoveGroundOverlayOptions("g1", complete = it)) }))
	}

	@Test
	fun centreScaleRegionFollowTheCamera() {
		// Before any camera move, getCenterLocation fails with 500001. moveToLocation with no
		// coordinates and no location permission fails with 500002.
		assertEquals(500001, code(complete { ctx.getCenterLocation(MapContextGetCenterLocationOptions(complete = it)) }))
		assertEquals(500002, code(complete { ctx.moveToLocation(MapContextMoveToLocationOptions(complete = it)) }))
		assertEquals("moveToLocation:ok", ok(complete { ctx.moveToLocation(MapContextMoveToLocationOptions(39.9, 116.4, complete = it)) }))
		val centre = complete { ctx.getCenterLocation(MapContextGetCenterLocationOptions(complete = it)) } as LocationObject
		assertEquals(39.9, centre.latitude)
		assertEquals(116.4, centre.longitude)
		// The scale is 16 after a plain moveToLocation.
		assertEquals(16.0, (complete { ctx.getScale(MapContextGetScaleOptions(complete = it)) } as MapContextGetScaleResult).scale)

		// The camera centres on the midpoint of the points' bounding box, (30+31)/2 = 30.5 and
		// (120+122)/2 = 121, and zooms out until both points fit.
		assertEquals("includePoints:ok", ok(complete { ctx.includePoints(MapContextIncludePointsOptions(_uA(at(30, 120), at(31, 122)), complete = it)) }))
		assertEquals(30.5, map.center.latitude, 1e-9)
		assertEquals(121.0, map.center.longitude, 1e-9)
		val zoomedOut = map.getScale()
		assertTrue(zoomedOut < 16.0)
		val region = complete { ctx.getRegion(MapContextGetRegionOptions(complete = it)) } as MapContextGetRegionResult
		// The visible region must contain both points and stay centred on longitude 121.
		assertTrue(region.southwest.latitude.toDouble() <= 30 && region.northeast.latitude.toDouble() >= 31)
		assertTrue(region.southwest.longitude.toDouble() <= 120 && region.northeast.longitude.toDouble() >= 122)
		assertEquals(121.0, (region.southwest.longitude.toDouble() + region.northeast.longitude.toDouble()) / 2, 1e-9)

		// Two points only 0.01 apart need less room, so the scale rises above the zoomed-out
		// value.
		ctx.includePoints(MapContextIncludePointsOptions(_uA(at(30, 120), at(30.01, 120.01))))
		assertTrue(map.getScale() > zoomedOut)
	}

	@Test
	fun moveToLocationWithoutCoordinatesUsesDeviceLocation() {
		// With fine location granted and a simulated GPS fix at 22.5, 114.0, a coordinate-less
		// moveToLocation centres on the device location.
		shadowOf(app.get().application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
		val manager = app.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
		shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.5; longitude = 114.0 })
		assertEquals("moveToLocation:ok", ok(complete { ctx.moveToLocation(MapContextMoveToLocationOptions(complete = it)) }))
		assertEquals(22.5, map.center.latitude, 0.0)
	}

	@Test
	fun mapFollowsActivityLifecycle() {
		// The map's state string follows the activity through pause, resume and destroy.
		app.pause()
		assertEquals("paused", map.state)
		app.resume()
		assertEquals("resumed", map.state)
		app.pause().stop().destroy()
		assertEquals("destroyed", map.state)
	}
}
