/*
 * Holds one telemetry event as a UTS object: type, message, optional raw bytes, and the transport,
 * ports, remote host, Wi-Fi SSID and IP addresses involved.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject
import io.dcloud.uts.Uint8Array

/**
 * Every field but bytes is JsonNotNull-annotated; bytes defaults to null.
 */
open class NativeTelemetryEvent(
	@JsonNotNull
	open var type : String,
	@JsonNotNull
	open var message : String,
	/**
	 * Optional byte content of the event.
	 */
	open var bytes : Uint8Array? = null,
	@JsonNotNull
	open var transport : String,
	@JsonNotNull
	open var localPort : Number,
	@JsonNotNull
	open var remoteHost : String,
	@JsonNotNull
	open var remotePort : Number,
	@JsonNotNull
	open var wifiSsid : String,
	@JsonNotNull
	open var localIp : String,
	@JsonNotNull
	open var gatewayIp : String
) : UTSObject()
