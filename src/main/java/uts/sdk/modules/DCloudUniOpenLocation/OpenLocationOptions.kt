/*
 * Holds the arguments of one openLocation call: required latitude and longitude, optional scale,
 * name and address, and optional success, fail and complete callbacks.
 */
package uts.sdk.modules.DCloudUniOpenLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenLocationOptions(
  @JsonNotNull
  open var latitude: Number,
  @JsonNotNull
  open var longitude: Number,
  open var scale: Number? = null,
  open var name: String? = null,
  open var address: String? = null,
  open var success: ((res: OpenLocationSuccess) -> Unit)? = null,
  open var fail: ((error: OpenLocationFail) -> Unit)? = null,
  open var complete: ((res: Any) -> Unit)? = null
): UTSObject()
