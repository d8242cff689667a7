/*
 * Holds one location fix. Every numeric field is non-nullable and marked JsonNotNull, and only
 * address may be null.
 */
package uts.sdk.modules.DCloudUniLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetLocationSuccess(
	@JsonNotNull
	open var latitude: Number,
	@JsonNotNull
	open var longitude: Number,
	@JsonNotNull
	open var speed: Number,
	@JsonNotNull
	open var accuracy: Number,
	@JsonNotNull
	open var altitude: Number,
	@JsonNotNull
	open var verticalAccuracy: Number,
	@JsonNotNull
	open var horizontalAccuracy: Number,
	open var address: String? = null
): UTSObject()
