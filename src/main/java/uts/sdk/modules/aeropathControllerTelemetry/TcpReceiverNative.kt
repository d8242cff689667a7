/*
 * Reads raw bytes from one host over TCP on several candidate ports at once, using one daemon
 * thread per port and sockets from the given Network, and passes each chunk to the callback as a
 * packet event. Each start stops the prior run and bumps generation, so older readers exit at
 * their next loop check. lockToPort keeps one port and closes the rest. Sockets sit in a shared
 * copy-on-write list so stop and lockToPort can close them from other threads.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.net.Network
import io.dcloud.uts.UTSArray
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

object TcpReceiverNative {
	@Volatile
	private var running = false
	private var generation = 0L
	@Volatile
	private var lockedPort = 0
	private val sockets = CopyOnWriteArrayList<ActiveSocket>()

	fun start(
		network : Network,
		host : String,
		ports : UTSArray<Number>,
		callback : (event : TcpReceiverEvent) -> Unit
	) {
		stop()
		running = true
		generation += 1
		lockedPort = 0
		val expectedGeneration = generation
		// Duplicate ports share a single reader thread.
		ports.distinct().forEach { port ->
			Thread {
				readPort(network, host, port.toInt(), expectedGeneration, callback)
			}.apply {
				name = "AeroPath-MavlinkTcp-${port.toInt()}"
				isDaemon = true
				start()
			}
		}
	}

	fun lockToPort(port : Number) {
		lockedPort = port.toInt()
		// Closing a socket makes its blocked read throw, ending that reader.
		sockets.filter { it.port != lockedPort }.forEach { it.socket.close() }
	}

	fun stop() {
		running = false
		generation += 1
		lockedPort = 0
		sockets.forEach { it.socket.close() }
		sockets.clear()
	}

	private fun readPort(
		network : Network,
		host : String,
		port : Int,
		expectedGeneration : Long,
		callback : (event : TcpReceiverEvent) -> Unit
	) {
		var socket : Socket? = null
		var activeSocket : ActiveSocket? = null
		try {
			// A reader starting after a port was locked exits before connecting.
			if (lockedPort != 0 && lockedPort != port) return
			socket = network.socketFactory.createSocket()
			activeSocket = ActiveSocket(port, socket)
			sockets.add(activeSocket)
			socket.connect(InetSocketAddress(host, port), 2000)
			socket.soTimeout = 1000
			val inputStream = socket.getInputStream()
			val buffer = ByteArray(2048)
			while (isCurrent(expectedGeneration) && !socket.isClosed) {
				if (lockedPort != 0 && lockedPort != port) break
				try {
					val length = inputStream.read(buffer)
					// A return of -1 means the peer closed the stream, ending this reader.
					if (length <= 0) break
					if (lockedPort != 0 && lockedPort != port) continue
					// Bytes are masked to 0..255, so -1 becomes 255.
					callback(TcpReceiverEvent("packet", "source=$host:$port", Array<Number>(length) { buffer[it].toInt() and 255 }, host, port))
				} catch (e : SocketTimeoutException) {
					// The read timeout lets the loop re-check the generation and the port lock.
				}
			}
		} catch (e : Exception) {
			// Errors end this port's reader; readers for other ports continue.
		} finally {
			try {
				socket?.close()
			} catch (e : Exception) {}
			activeSocket?.let { sockets.remove(it) }
		}
	}

	private fun isCurrent(currentGeneration : Long) : Boolean {
		return running && generation == currentGeneration
	}

	private data class ActiveSocket(val port : Int, val socket : Socket)
}
