/*
 * Tests the controller telemetry module using real loopback sockets and shadowed Wi-Fi state.
 * Index 0 asks for nearby Wi-Fi permission, 1 reads the SSID, 3 starts a UDP session, 4 sends
 * bytes, 2 stops, and 5 speaks status text by priority. Asynchronous results are gathered as
 * (result, error) pairs. TcpReceiverNative is driven directly, without callModule. tearDown calls
 * stop after every test so that no session carries over.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.app.Activity
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeech.QUEUE_ADD
import android.speech.tts.TextToSpeech.QUEUE_FLUSH
import io.dcloud.uts.UTSArray
import io.dcloud.uts.Uint8Array
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import testsupport.ScriptFunction
import testsupport.callModule
import testsupport.idleMain
import testsupport.options
import testsupport.startApp

@RunWith(RobolectricTestRunner::class)
class ControllerTelemetryTest {
	private val m = "aeropath-controller-telemetry"
	private val loopback = InetAddress.getByName("127.0.0.1")
	private lateinit var activity : Activity
	private val results = ArrayList<Pair<Any?, Any?>>()
	/**
	 * Collects each result and error pair in arrival order.
	 */
	private val result : (Any?, Any?) -> Unit = { res, err -> results.add(res to err) }

	@Before
	fun setUp() {
		activity = startApp().get()
	}

	@After
	fun tearDown() {
		callModule(m, 2)
	}

	private fun grant() = shadowOf(activity.application).grantPermissions(NEARBY_WIFI_DEVICES)

	private fun idleFor(ms : Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

	/**
	 * Polls every 10 ms for up to 5 s, running main looper tasks in between, because events come
	 * from background threads through the main looper. It then asserts that the condition was met.
	 */
	private fun await(done : () -> Boolean) {
		val end = System.currentTimeMillis() + 5000
		while (!done() && System.currentTimeMillis() < end) {
			Thread.sleep(10)
			idleMain()
		}
		assertTrue(done())
	}

	/**
	 * Fakes a connected Wi-Fi: wifi info with the SSID, and one connected Wi-Fi network with id 7
	 * whose capabilities carry that info.
	 */
	private fun connectWifi(ssid : String) : Network {
		val info = ShadowWifiInfo.newInstance()
		shadowOf(info).setSSID(ssid)
		shadowOf(activity.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
		val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
		cm.clearAllNetworks()
		val network = ShadowNetwork.newInstance(7)
		cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
		val caps = ShadowNetworkCapabilities.newInstance()
		shadowOf(caps).addTransportType(TRANSPORT_WIFI)
		shadowOf(caps).setTransportInfo(info)
		cm.setNetworkCapabilities(network, caps)
		return network
	}

	@Test
	fun permissionRequestResolvesFalseAfterTimeoutAndTrueWhenGranted() {
		callModule(m, 0, result)
		assertEquals(listOf(NEARBY_WIFI_DEVICES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
		// Without a grant, the request resolves false at 20000 ms: nothing has arrived at 19750,
		// and false arrives within the next 250. The second request resolves true within 250 ms of
		// the grant.
		idleFor(19750)
		assertEquals(0, results.size)
		idleFor(250)
		callModule(m, 0, result)
		grant()
		idleFor(250)
		assertEquals(listOf(false to null, true to null), results)
	}

	@Test
	fun ssidNeedsPermissionAndDropsQuotes() {
		connectWifi("Drone")
		// Before the grant the SSID reads as "". After it, the SSID reads as "Drone".
		callModule(m, 1, result)
		grant()
		callModule(m, 1, result)
		assertEquals(listOf("" to null, "Drone" to null), results)
	}

	@Test
	fun telemetrySessionListensReceivesSendsAndStops() {
		grant()
		val network = connectWifi("Drone")
		val controller = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
		// Reserves a free port by opening a socket and then closing it.
		val localPort = DatagramSocket(0).use { it.localPort }
		val events = ScriptFunction()
		// Start resolves with Unit at once. It then emits wifi-connected with the SSID, followed
		// by listening with the local port.
		callModule(m, 3, result, options("remoteIp" to "127.0.0.1", "remotePort" to controller.localPort, "localPort" to localPort), events.callback)
		assertEquals(listOf(Unit to null), results)
		await { events.calls.size == 2 }
		val (connected, listening) = events.calls.map { it[0] as NativeTelemetryEvent }
		assertEquals(listOf("wifi-connected", "Drone", "listening", localPort), listOf(connected.type, connected.wifiSsid, listening.type, listening.localPort))
		// The session's socket is bound to the Wi-Fi network.
		assertEquals(1, shadowOf(network).boundSocketCount())

		controller.send(DatagramPacket(byteArrayOf(1, -2), 2, loopback, localPort))
		await { events.calls.size == 3 }
		val packet = events.calls[2][0] as NativeTelemetryEvent
		// Bytes are reported unsigned, so the sent -2 arrives as 254.
		assertEquals(listOf("packet", 1, 254, "127.0.0.1", controller.localPort), listOf(packet.type, packet.bytes!![0], packet.bytes!![1], packet.remoteHost, packet.remotePort))

		// 253 is stored as an unsigned byte and goes out on the wire as the signed byte -3.
		val out = Uint8Array(2).apply { this[0] = 253; this[1] = 7 }
		callModule(m, 4, result, out)
		val received = DatagramPacket(ByteArray(8), 8)
		controller.receive(received)
		assertEquals(listOf<Byte>(-3, 7), received.data.take(received.length))

		callModule(m, 2)
		// Sending after stop reports an IllegalStateException.
		callModule(m, 4, result, out)
		assertTrue(results.last().second is IllegalStateException)
		// The closed socket frees its port once the reader thread has left receive.
		await { runCatching { DatagramSocket(localPort).close() }.isSuccess }
		controller.close()
	}

	@Test
	fun startRejectsWithoutPermissionOrWifi() {
		val events = ScriptFunction()
		val config = options("remoteIp" to "127.0.0.1", "remotePort" to 14550, "localPort" to 14551)
		callModule(m, 3, result, config, events.callback)
		grant()
		callModule(m, 3, result, config, events.callback)
		// Without the permission, start fails with the permission message. With the permission but
		// no Wi-Fi, it fails with the message asking to connect to the device's Wi-Fi.
		assertEquals(listOf("请先允许附近 Wi-Fi 或定位权限", "请先在手机系统中连接设备 Wi-Fi"), results.map { (it.second as Exception).message })
	}

	@Test
	fun statusTextFollowsPriorityRules() {
		idleMain()
		// Before text-to-speech is ready, blank text at priority 4 and "zero" at priority 0 are
		// never spoken, since the spoken list begins with "a".
		callModule(m, 5, " ", 4)
		callModule(m, 5, "zero", 0)
		callModule(m, 5, "a", 1)
		// The TextToSpeech instance is a private field, so it is read through reflection.
		val tts = StatusTextTtsNative::class.java.getDeclaredField("textToSpeech").apply { isAccessible = true }.get(StatusTextTtsNative) as TextToSpeech
		val shadow = shadowOf(tts)
		// Simulates a successful init, after which the waiting "a" is spoken with QUEUE_ADD.
		shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
		val modes = arrayListOf(shadow.queueMode)
		val say = { text : String, priority : Int -> callModule(m, 5, text, priority); modes.add(shadow.queueMode) }
		shadowOf(Looper.getMainLooper()).runOneTask()
		say("b", 1)
		say("c", 2)
		// Runs a's end and the starts of b (flushed) and c, so c (2) is playing.
		repeat(3) { shadowOf(Looper.getMainLooper()).runOneTask() }
		say("d", 1)
		say("e", 3)
		say("f", 3)
		say("g", 4)
		assertEquals(listOf("a", "b", "c", "d", "e", "f", "g"), shadow.spokenTextList)
		// Traced: b (1) during a (1) adds, c (2) flushes, d (1) under c adds, e (3) flushes, f (3)
		// at the same level adds, and g (4) flushes. Only a strictly higher priority flushes the
		// queue.
		assertEquals(listOf(QUEUE_ADD, QUEUE_ADD, QUEUE_FLUSH, QUEUE_ADD, QUEUE_FLUSH, QUEUE_ADD, QUEUE_FLUSH), modes)
	}

	@Test
	fun tcpReceiverReadsEveryPortUntilLocked() {
		// Two loopback servers, each with a backlog of 1 and a 5 s accept timeout.
		val servers = List(2) { ServerSocket(0, 1, loopback).apply { soTimeout = 5000 } }
		val ports = servers.map { it.localPort }
		val events = CopyOnWriteArrayList<TcpReceiverEvent>()
		// The receiver connects to each port on network id 9.
		TcpReceiverNative.start(ShadowNetwork.newInstance(9), "127.0.0.1", UTSArray.fromNative(ports.map { it as Number }), { events.add(it) })
		try {
			val peers = servers.map { it.accept() }
			// Each peer writes one byte: 1 from the first and 2 from the second.
			peers.forEachIndexed { i, peer -> peer.getOutputStream().write(i + 1) }
			await { events.size == 2 }
			assertEquals(mapOf(ports[0] to listOf(1), ports[1] to listOf(2)), events.associate { it.remotePort to it.bytes!!.toList() })
			// After the lock, only ports[0] is reported. The 3 from the other port is dropped and
			// the 255 arrives unsigned.
			TcpReceiverNative.lockToPort(ports[0])
			peers[1].getOutputStream().write(3)
			peers[0].getOutputStream().write(255)
			await { events.size == 3 }
			// Waits a little longer so that a dropped byte would have time to appear before the
			// count is checked.
			Thread.sleep(200)
			assertEquals(listOf(ports[0], 255), listOf(events.last().remotePort, events.last().bytes!![0]))
			assertEquals(3, events.size)
		} finally {
			// Stops in finally so receiver threads do not outlive a failing test.
			TcpReceiverNative.stop()
			servers.forEach { it.close() }
		}
	}
}
