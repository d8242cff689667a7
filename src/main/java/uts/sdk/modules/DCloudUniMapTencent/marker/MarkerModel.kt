/*
 * Holds one marker's native state. The id and iconPath are fixed at construction, the position can
 * change, and rotation, alpha, size, anchor and an optional callout are set afterwards.
 * CalloutModel keeps colours as Int and display as a Boolean.
 */
package uts.sdk.modules.DCloudUniMapTencent.marker

class MarkerModel(val id: Int, var latitude: Double, var longitude: Double, val iconPath: String) {
	var title: String? = null
	var rotate = 0.0
	var alpha = 1.0f
	var width: Double? = null
	var height: Double? = null
	var ariaLabel: String? = null
	var anchor = floatArrayOf(0.5f, 1.0f)
	var callout: CalloutModel? = null
}

class CalloutModel {
	var content = ""
	var color = 0
	var fontSize = 0.0
	var borderRadius = 0.0
	var borderWidth = 0.0
	var borderColor = 0
	var bgColor = 0
	var padding = 0.0
	var display = false
	var textAlign: String? = null
}
