/*
 * Holds one UDP receiver event with optional payload bytes and both endpoints.
 */
package uts.sdk.modules.aeropathControllerTelemetry

data class UdpReceiverEvent(
	val type: String,
	val message: String,
	val bytes: Array<Number>?,
	val localPort: Number,
	val remoteHost: String,
	val remotePort: Number,
)
