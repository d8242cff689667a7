/*
 * Hosts a native map view as a page element and turns map-context option objects into calls on an
 * IInternalMap, reporting each outcome through the options' success, fail and complete callbacks.
 * The init block creates a TencentMapImpl, stores it, appends its view as the element's child and
 * registers it for activity lifecycle events. Calls that pass an ICallBack wait for the map's
 * answer and read its "type" entry to choose success or failure, with error objects built from
 * getErrcode. The other calls report success at once. Each map-context method dereferences
 * internalMap with !!, so a map must be set, as init does, before any of them runs.
 */
package uts.sdk.modules.DCloudUniMapTencent

import android.view.View
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import uts.sdk.modules.DCloudUniMapTencent.ground.Bounds
import uts.sdk.modules.DCloudUniMapTencent.ground.Ground
import uts.sdk.modules.DCloudUniMapTencent.latlng.LatLng
import uts.sdk.modules.DCloudUniMapTencent.marker.CalloutModel
import uts.sdk.modules.DCloudUniMapTencent.marker.MarkerModel

open class UniMapElement : UniViewElementImpl() {
  /**
   * Backing map that every operation below forwards to; a null value makes those calls throw
   * through their !! dereference.
   */
  private var internalMap: IInternalMap? = null
  override var tagName = "MAP"
  override  var nodeName = "MAP"
  /**
   * Replaces only the stored map; the child view and the lifecycle callback added in init still
   * belong to the map created there.
   */
  fun setMap(map: IInternalMap) {
    this.internalMap = map
  }
  /**
   * The map's view must be the first child, because getAndroidView reads it back by position; the
   * lifecycle callback is added to a shared list that this class never removes it from.
   */
  init {
    val map = TencentMapImpl()
    setMap(map)
    appendChild(UniNativeViewElement(map.view))
    UniActivityLifeCycleCallback.callbacks.add(UTSActivityLifeCycleCallback(map))
  }
  /**
   * Casts the first child, so inserting any other kind of element before the map view would make
   * this throw ClassCastException.
   */
  override fun <T : View?> getAndroidView(): T {
    val nativeViewElement = this.getFirstChild() as UniNativeViewElement
    return nativeViewElement.getAndroidView<T>()
  }

  /**
   * Each path point goes through convertLatlng, and an absent duration is passed on as null; any
   * response whose type is not "success" becomes error 500003.
   */
  fun moveAlong(options: MapContextMoveAlongOptions) {
    val mapPath = options.path.map(fun(item: LocationObject): LatLng {
      return convertLatlng(item)
    }
    )
    this.internalMap!!.moveAlong(options.markerId.toInt(), mapPath, options.duration?.toDouble(), object: ICallBack {
      override fun callback(res: Any?) {
        // The map is expected to answer with a string-to-string LinkedHashMap; any other object
        // type fails this cast inside the callback.
        val response = res as LinkedHashMap<String, String>;

        if (response["type"] == "success") {
          options.success?.invoke(_uO("errMsg" to "moveAlong:ok"))
          options.complete?.invoke(_uO("errMsg" to "moveAlong:ok"))
        } else {
          // The same failure object goes to both fail and complete.
          val result = MapContextFailImpl(getErrcode(500003));
          options.fail?.invoke(result)
          options.complete?.invoke(result)
        }
      }
    })
  }

  /**
   * markerId is truncated by toInt, so 3.7 targets marker 3; rotate and duration stay null when
   * omitted, while moveWithRotate is passed on as given.
   */
  fun translateMarker(options: MapContextTranslateMarkerOptions) {
    val destination = LatLng(
      options.destination.latitude.toDouble(),
      options.destination.longitude.toDouble()
    )

    this.internalMap!!.translateMarker(
      options.markerId.toInt(),
      destination,
      options.rotate?.toDouble(),
      options.moveWithRotate,
      options.duration?.toDouble(),
      object: ICallBack {
        override fun callback(res: Any?) {
          val response = res as LinkedHashMap<String, String>;

          if (response["type"] == "success") {
            options.success?.invoke(_uO("errMsg" to "translateMarker:ok"))
            options.complete?.invoke(_uO("errMsg" to "translateMarker:ok"))
          } else {
            val result = MapContextFailImpl(getErrcode(500003));
            options.fail?.invoke(result)
            options.complete?.invoke(result)
          }
        }
      }
    )
  }

  /**
   * src is made an absolute path before the map loads it; on failure only the exact errMsg
   * "network image loading failed" gives 500006, and every other message, including a missing one,
   * gives 500012.
   */
  fun addGroundOverlay(options: MapContextAddGroundOverlayOptions) {
    val southwest = convertLatlng(options.bounds.southwest);
    val northeast = convertLatlng(options.bounds.northeast);
    val bounds = Bounds(southwest, northeast)
    val ground = Ground(options.id, UTSAndroid.convert2AbsFullPath(options.src), bounds)

    this.internalMap!!.addGroundOverlay(ground,  object: ICallBack {
      override fun callback(res: Any?) {
        val response = res as LinkedHashMap<String, String>;

        if (response["type"] == "success") {
          options.success?.invoke(_uO("errMsg" to "addGroundOverlay:ok"))
          options.complete?.invoke(_uO("errMsg" to "addGroundOverlay:ok"))
        } else {
          // 加载图片失败
          val code = if(response["errMsg"] == "network image loading failed") {
            500006;
          } else {
            500012
          }
          val result = MapContextFailImpl(getErrcode(code))
          options.fail?.invoke(result)
          options.complete?.invoke(result)
        }
      }
    })
  }

  /**
   * Builds the overlay exactly as addGroundOverlay does and maps failures to the same two codes,
   * so a change to one mapping should be made in both.
   */
  fun updateGroundOverlay(options: MapContextUpdateGroundOverlayOptions) {
    val southwest = convertLatlng(options.bounds.southwest);
    val northeast = convertLatlng(options.bounds.northeast);
    val bounds = Bounds(southwest, northeast)
    val ground = Ground(options.id, UTSAndroid.convert2AbsFullPath(options.src), bounds)

    this.internalMap!!.updateGroundOverlay(ground,  object: ICallBack {
      override fun callback(res: Any?) {
        val response = res as LinkedHashMap<String, String>;

        if (response["type"] == "success") {
          options.success?.invoke(_uO("errMsg" to "updateGroundOverlay:ok"))
          options.complete?.invoke(_uO("errMsg" to "updateGroundOverlay:ok"))
        } else {
          // 加载图片失败
          val code = if(response["errMsg"] == "network image loading failed") {
            500006;
          } else {
            500012
          }
          val result = MapContextFailImpl(getErrcode(code))
          options.fail?.invoke(result)
          options.complete?.invoke(result)
        }
      }
    })
  }


  /**
   * 删除自定义图片图层
   * @param options
   */
  fun removeGroundOverlay(options: MapContextRemoveGroundOverlayOptions) {
    // Failure code depends on the exact errMsg text: "id not found" gives 500005, anything else
    // gives 500012.
    this.internalMap!!.removeGroundOverlay(options.id, object: ICallBack {
      override fun callback(res: Any?) {
        val response = res as LinkedHashMap<String, String>;

        if (response["type"] == "success") {
          options.success?.invoke(_uO("errMsg" to "removeGroundOverlay:ok"))
          options.complete?.invoke(_uO("errMsg" to "removeGroundOverlay:ok"))
        } else {
          val code = if(response["errMsg"] == "id not found") {
            // 找不到Id
            500005;
          } else {
            // 未知错误
            500012;
          }

          val result = MapContextFailImpl(getErrcode(code));
          options.fail?.invoke(result);
          options.complete?.invoke(result);
        }
      }
    })
  }

  /**
   * Reads the centre synchronously; no callback is involved.
   */
  fun getCenterLocation(options: MapContextGetCenterLocationOptions) {
    val centerLocation = this.internalMap!!.getCenterLocation()

    // Only a centre at exactly 0.0, 0.0 (no centre set yet) is reported as a failure, so a point
    // on the equator or prime meridian is still reported.
    if (centerLocation.latitude == 0.0 && centerLocation.longitude == 0.0) {
      val result = MapContextFailImpl(getErrcode(500001))
      options.fail?.invoke(result)
      options.complete?.invoke(result)
    } else {
      val result = LocationObject(centerLocation.latitude, centerLocation.longitude)
      options.success?.invoke(result)
      options.complete?.invoke(result)
    }
  }

  /**
   * Converts each item into a MarkerModel before touching the map, then reports success right
   * after the map call without waiting for any confirmation from the map.
   */
  fun addMarkers(options: MapContextAddMarkersOptions) {
    val markers = UTSArray<MarkerModel>()

    options.markers.forEach(fun (item) {
      val marker = MarkerModel(
        item.id.toInt(),
        item.latitude.toDouble(),
        item.longitude.toDouble(),
        UTSAndroid.convert2AbsFullPath(item.iconPath)
      )

      marker.title = item.title
      // Omitted rotate and alpha default to 0.0 and 1.0.
      marker.rotate = item.rotate?.toDouble() ?: 0.0
      marker.alpha = item.alpha?.toFloat() ?: 1.0f
      // Sizes are given in density-independent units and scaled to pixels here: a width of 20 at
      // density 2.5 becomes 50.0. appContext must be non-null or this throws.
      val density = UTSAndroid.appContext!!.resources.displayMetrics.density
      if (item.width != null) {
        marker.width = item.width!!.toDouble() * density
      }
      if (item.height != null) {
        marker.height = item.height!!.toDouble() * density
      }
      marker.ariaLabel = item.ariaLabel
      // 锚点
      val anchor = floatArrayOf(0.5f, 1.0f)
      if (item.anchor != null) {
        anchor[0] = item.anchor!!.x.toFloat()
        anchor[1] = item.anchor!!.y.toFloat()
      }
      marker.anchor = anchor

      val callout = item.callout
      if (callout != null) {
        // Callout sizes (font, radius, border width, padding) are scaled by the same density as
        // the marker size.
        val calloutModel = CalloutModel();
        calloutModel.content = callout.content
        if (callout.color != null) {
          calloutModel.color = UTSAndroid.convertToNativeColor(callout.color!!, 0)
        }
        if (callout.fontSize != null) {
          calloutModel.fontSize = callout.fontSize!!.toDouble() * density
        }
        if (callout.borderRadius != null) {
          calloutModel.borderRadius = callout.borderRadius!!.toDouble() * density
        }
        if (callout.borderWidth != null) {
          calloutModel.borderWidth = callout.borderWidth!!.toDouble() * density
        }
        if (callout.borderColor != null) {
          calloutModel.borderColor = UTSAndroid.convertToNativeColor(
            callout.borderColor!!,
            0
          )
        }
        if (callout.bgColor != null) {
          calloutModel.bgColor = UTSAndroid.convertToNativeColor(
            callout.bgColor!!,
            0
          )
        }
        if (callout.padding != null) {
          calloutModel.padding = callout.padding!!.toDouble() * density
        }
        // 是否常驻显示
        calloutModel.display = callout.display == "ALWAYS"
        calloutModel.textAlign = callout.textAlign
        marker.callout = calloutModel
      }
      markers.push(marker)
    })

    // With clear set, the built list goes to setMarkers; otherwise it goes to addMarkers.
    if(options.clear) {
      this.internalMap!!.setMarkers(markers)
    } else {
      this.internalMap!!.addMarkers(markers)
    }

    options.success?.invoke(_uO("errMsg" to "addMarkers:ok"))
    options.complete?.invoke(_uO("errMsg" to "addMarkers:ok"))
  }

  fun removeMarkers(options: MapContextRemoveMarkersOptions) {
    // Marker ids are truncated to Int before removal, as in translateMarker.
    this.internalMap!!.removeMarkers(options.markerIds.map(fun (item: Number): Int {
      return item.toInt()
    }))

    options.success?.invoke(_uO("errMsg" to "removeMarkers:ok"));
    options.complete?.invoke(_uO("errMsg" to "removeMarkers:ok"));
  }

  /**
   * 获取地图当前比例尺
   * @param options
   */
  fun getScale(options: MapContextGetScaleOptions) {
    // Scale is read synchronously and returned as-is in the result.
    val scale = this.internalMap!!.getScale();
    val result =  MapContextGetScaleResult(scale = scale)
    options.success?.invoke(result)
    options.complete?.invoke(result)
  }

  fun moveToLocation(options: MapContextMoveToLocationOptions) {
    val location: LatLng?;

    // Latitude and longitude must be given together or both omitted; both omitted passes a null
    // location to the map, and supplying only one reaches the !! below and throws.
    if (options.latitude == null && options.longitude == null) {
      location = null;
    } else {
      location = LatLng(
        options.latitude!!.toDouble(),
        options.longitude!!.toDouble()
      );
    }
    // Any non-success response is reported as error 500002.
    this.internalMap!!.moveToLocation(location, object: ICallBack {
      override fun callback(res: Any?) {
        val response = res as LinkedHashMap<String, String>

        if (response["type"] == "success") {
          options.success?.invoke(_uO("errMsg" to "moveToLocation:ok"));
          options.complete?.invoke(_uO("errMsg" to "moveToLocation:ok"));
        } else {
          // 定位失败
          val result = MapContextFailImpl(getErrcode(500002));
          options.fail?.invoke(result)
          options.complete?.invoke(result)
        }
      }
    })
  }

  fun getRegion(options: MapContextGetRegionOptions) {
    // Reads the visible region synchronously and copies its two corners into LocationObject values
    // for the result.
    val region = this.internalMap!!.region

    val southwest = LocationObject(
      region.southwest.latitude,
      region.southwest.longitude,
    )
    val northeast = LocationObject(
      region.northeast.latitude,
      region.northeast.longitude,
    )

    val result = MapContextGetRegionResult(southwest, northeast)
    options.success?.invoke(result)
    options.complete?.invoke(result)
  }

  fun includePoints(options: MapContextIncludePointsOptions) {
    // Points are converted directly to LatLng here rather than through convertLatlng, and success
    // is reported as soon as the map call returns.
    val points = options.points.map(fun (item: LocationObject): LatLng {
      return LatLng(item.latitude.toDouble(), item.longitude.toDouble())
    });

    this.internalMap!!.setIncludePoints(points)

    options.success?.invoke(_uO("errMsg" to "includePoints:ok"));
    options.complete?.invoke(_uO("errMsg" to "includePoints:ok"));
  }

}
