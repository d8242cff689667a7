/*
 * Runs one UDP listener, bound to a given Network, on a daemon thread. Through a callback it
 * reports listening, each packet's bytes and any errors, and it sends byte arrays to the remote
 * address set by the latest start. A generation counter ties each reader thread to the start that
 * created it: stop bumps the counter and closes the socket, so an older reader ends without
 * reporting. A reader publishes its socket only while its generation is still current.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.net.Network
import io.dcloud.uts.UTSArray
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object UdpReceiverNative {
	@Volatile
	private var socket : DatagramSocket? = null
	@Volatile
	private var generation = 0L
	@Volatile
	private var remoteIp = ""
	@Volatile
	private var remotePort = 0

	fun start(
		network : Network,
		localPort : Int,
		remoteIp : String,
		remotePort : Int,
		callback : (event : UdpReceiverEvent) -> Unit
	) {
		// Restarting closes the old socket; the bumped generation silences its reader.
		stop()
		this.remoteIp = remoteIp
		this.remotePort = remotePort
		// Read after stop has bumped it, so the new reader holds the current value.
		val expectedGeneration = generation
		Thread {
			receive(network, localPort, expectedGeneration, callback)
		}.apply {
			name = "AeroPath-MavlinkUdp-$localPort"
			isDaemon = true
			start()
		}
	}

	fun send(values : UTSArray<Number>) {
		// Throws if called before the reader has opened and published its socket, or after stop.
		val current = socket ?: throw IllegalStateException("UDP socket is not open")
		// Each Number is truncated to an Int and keeps its low 8 bits: 255 becomes the byte -1 and
		// 256 becomes 0.
		val data = ByteArray(values.size) { values[it].toInt().toByte() }
		// The remote address is resolved on every send, so a host name works as well as a numeric
		// address.
		current.send(DatagramPacket(data, data.size, InetAddress.getByName(remoteIp), remotePort))
	}

	/**
	 * Uses the same lock as the publish block in receive, so a stop cannot slip between the
	 * generation check and the assignment of socket.
	 */
	@Synchronized
	fun stop() {
		generation += 1
		socket?.close()
		socket = null
	}

	private fun receive(
		network : Network,
		localPort : Int,
		expectedGeneration : Long,
		callback : (event : UdpReceiverEvent) -> Unit
	) {
		var current : DatagramSocket? = null
		try {
			current = DatagramSocket(localPort)
			network.bindSocket(current)
			synchronized(this) {
				// A stop that came after this thread started leaves this socket unpublished;
				// returning still runs finally, which closes it.
				if (generation != expectedGeneration) return
				socket = current
			}
			callback(UdpReceiverEvent("listening", "UDP listening on $localPort", null, localPort, "", 0))
			// A datagram longer than 2048 bytes is cut to this length by receive.
			val buffer = ByteArray(2048)
			// Generation is checked only between datagrams; a blocked receive ends when stop
			// closes the socket and throws, and the catch then sees the changed generation.
			while (generation == expectedGeneration) {
				// A fresh packet is used each time because receive shrinks a packet's length to
				// the last datagram it read.
				val packet = DatagramPacket(buffer, buffer.size)
				current.receive(packet)
				val host = packet.address.hostAddress ?: ""
				// Mask turns signed bytes into 0..255.
				callback(UdpReceiverEvent("packet", "source=$host:${packet.port}", Array<Number>(packet.length) { buffer[it].toInt() and 255 }, localPort, host, packet.port))
			}
		} catch (e : Exception) {
			// A socket closed by stop is not an error.
			if (generation == expectedGeneration) {
				callback(UdpReceiverEvent("error", "UDP error: ${e.message}", null, localPort, "", 0))
			}
		} finally {
			// Runs on every exit; closing a socket that stop has already closed does nothing.
			current?.close()
		}
	}
}
