/*
 * Immutable record of one TCP receive event: type, message, payload bytes and source.
 */
package uts.sdk.modules.aeropathControllerTelemetry

data class TcpReceiverEvent(
	val type : String,
	val message : String,
	val bytes : Array<Number>?,
	val remoteHost : String,
	val remotePort : Number
)
