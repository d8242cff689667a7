/*
 * Starts UDP telemetry bound to the phone's currently connected Wi-Fi network and forwards the
 * native receiver's listening, packet and error events to a listener on the main dispatcher.
 * startCurrentWifiTelemetry checks permission, tears down any earlier session, finds the Network
 * whose SSID matches the connected one, records SSID, local IP and gateway in module-level state,
 * takes a multicast lock, registers a network callback, and then starts the receiver.
 * clearResources resets all of that shared state and increments callbackGeneration. Events from an
 * earlier start then fail isCurrentCallback and are dropped.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.Uint8Array
import io.dcloud.uts.clearInterval
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setInterval
import io.dcloud.uts.substring

import java.io.IOException

typealias NativeTelemetryEventListener = (event: NativeTelemetryEvent) -> Unit

var multicastLock: WifiManager.MulticastLock? = null
var active: Boolean = false
var activeSsid: String = ""
var activeLocalIp: String = ""
var activeGatewayIp: String = ""

var connectivityManager: ConnectivityManager? = null
var networkCallback: ControllerNetworkCallback? = null
var callbackGeneration: Number = 0

/**
 * Resolves true at once if permission is already held. Otherwise it asks natively, and if the
 * request is accepted it polls every 250 ms, resolving false after 20000 ms (80 ticks). It never
 * rejects.
 */
val requestControllerWifiPermission = fun(): UTSPromise<Boolean> {
	if (hasWifiPermission()) {
		return UTSPromise.resolve(true)
	}
	return UTSPromise<Boolean>(fun(resolve: (value: Boolean) -> Unit, reject: (reason: Any) -> Unit) {
		val accepted = WifiPermissionNative.requestWifiPermission()
		if (!accepted) {
			resolve(false)
			return
		}

		var elapsed: Number = 0
		// Declared before setInterval is called so the tick closure can clear its own interval.
		var intervalHandle: Number = 0
		intervalHandle = setInterval(fun() {
			if (hasWifiPermission()) {
				clearInterval(intervalHandle)
				resolve(true)
				return
			}

			elapsed = elapsed + 250
			if (elapsed >= 20000) {
				clearInterval(intervalHandle)
				resolve(false)
			}
		}, 250)
	})
}

/**
 * Resolves "" when permission or the WifiManager is missing; it never rejects.
 */
val getCurrentWifiSsid = fun(): UTSPromise<String> {
	if (!hasWifiPermission()) {
		return UTSPromise.resolve("")
	}
	val wifiManager = getWifiManager()
	return UTSPromise.resolve(if (wifiManager == null) "" else connectedWifiSsid(wifiManager))
}

fun hasWifiPermission(): Boolean {
	return WifiPermissionNative.hasWifiPermission()
}

/**
 * Example: "\"Drone\"" trims and unquotes to Drone. The length check keeps a lone quote character
 * as it is instead of slicing it to nothing.
 */
fun normalizeWifiSsid(ssid: String?): String {
	if (ssid == null || ssid == WifiManager.UNKNOWN_SSID) return ""
	val trimmed = ssid.trim()
	if (trimmed.length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
		return trimmed.substring(1, trimmed.length - 1)
	}
	return trimmed
}

@Suppress("DEPRECATION")
fun connectedWifiSsid(manager: WifiManager): String {
	return normalizeWifiSsid(manager.connectionInfo.getSSID())
}

fun getWifiManager(): WifiManager? {
	val context = UTSAndroid.getAppContext() ?: return null
	return context.getSystemService(Context.WIFI_SERVICE) as WifiManager
}

/**
 * The field is cleared before releasing, so the next acquireMulticastLock creates a fresh lock
 * even if release throws.
 */
fun releaseMulticastLock() {
	val lock = multicastLock
	multicastLock = null
	if (lock != null) {
		try {
			if (lock.isHeld) {
				lock.release()
			}
		} catch (_: Throwable) {}
	}
}

/**
 * Returns true without doing anything when a lock is already stored. The lock is not
 * reference-counted, so one release() frees it.
 */
fun acquireMulticastLock(): Boolean {
	if (multicastLock != null) return true
	val manager = getWifiManager() ?: return false
	try {
		val lock = manager.createMulticastLock("AeroPath-Mavlink")
		lock.setReferenceCounted(false)
		lock.acquire()
		multicastLock = lock
		return true
	} catch (_: Throwable) {
		return false
	}
}

/**
 * clearResources increments the generation, so a receiver started by an earlier session keeps its
 * old number and is muted.
 */
fun isCurrentCallback(generation: Number): Boolean {
	return active && numberEquals(generation, callbackGeneration)
}

/**
 * active is turned off and the generation bumped first, so events arriving during teardown are
 * already rejected by isCurrentCallback. Unregistering is skipped when no manager or callback was
 * stored.
 */
fun clearResources() {
	active = false
	callbackGeneration = callbackGeneration + 1
	UdpReceiverNative.stop()
	releaseMulticastLock()
	val manager = connectivityManager
	val callback = networkCallback
	if (manager != null && callback != null) {
		try {
			manager.unregisterNetworkCallback(callback)
		} catch (_: Throwable) {}
	}
	connectivityManager = null
	networkCallback = null
	activeSsid = ""
	activeLocalIp = ""
	activeGatewayIp = ""
}

/**
 * Takes the first IPv4 default-route gateway that is not the wildcard address, and the first IPv4
 * link address other than 127.0.0.1. IPv6 is skipped by the ':' test. If nothing matches, the
 * fields keep their cleared "" values.
 */
fun readAddresses(properties: LinkProperties?) {
	if (properties == null) return
	for (route in properties.getRoutes()) {
		val gateway = route.getGateway()
		if (route.isDefaultRoute() && gateway != null && !gateway.isAnyLocalAddress()) {
			val address = gateway.getHostAddress()
			if (address != null && address.indexOf(":") < 0) {
				activeGatewayIp = address
				break
			}
		}
	}
	for (link in properties.getLinkAddresses()) {
		val address = link.getAddress()?.hostAddress
		if (address != null && address.indexOf(":") < 0 && address != "127.0.0.1") {
			activeLocalIp = address
			break
		}
	}
}

/**
 * SSID and IP fields are captured when emit is called, not when the listener runs on the main
 * dispatcher.
 */
fun emit(listener: NativeTelemetryEventListener, type: String, message: String, bytes: Uint8Array?, localPort: Number = 0, remoteHost: String = "", remotePort: Number = 0) {
	val event = NativeTelemetryEvent(
		type = type,
		message = message,
		bytes = bytes,
		transport = "UDP",
		localPort = localPort,
		remoteHost = remoteHost,
		remotePort = remotePort,
		wifiSsid = activeSsid,
		localIp = activeLocalIp,
		gatewayIp = activeGatewayIp
	)
	UTSAndroid.getDispatcher("main").async(fun(param: Any?) {
		listener(event)
	}, null)
}

fun toUint8Array(values: UTSArray<Number>): Uint8Array {
	val output = Uint8Array(values.length)
	var index: Number = 0
	while (index < values.length) {
		output[index] = values[index]
		index++
	}
	return output
}

/**
 * If a network reports the same SSID, it is returned at once. Example: one Wi-Fi network without
 * WifiInfo gives that network. Two Wi-Fi networks with no match give null.
 */
fun findCurrentWifiNetwork(manager: ConnectivityManager, currentSsid: String): Network? {
	var legacyWifiCandidate: Network? = null
	var legacyWifiCount: Number = 0
	var hasNamedWifi = false
	for (network in manager.getAllNetworks()) {
		val capabilities = manager.getNetworkCapabilities(network) ?: continue
		if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
		legacyWifiCount = legacyWifiCount + 1
		val transportInfo = capabilities.getTransportInfo()
		if (transportInfo !is WifiInfo) {
			legacyWifiCandidate = network
			continue
		}
		val networkSsid = normalizeWifiSsid(transportInfo.getSSID())
		if (networkSsid == currentSsid) {
			return network
		}
		if (!networkSsid.isEmpty()) {
			hasNamedWifi = true
		}
		legacyWifiCandidate = network
	}
	// 读不到 SSID 时，仅在只有一个 Wi-Fi 网络的情况下回退使用它
	if (legacyWifiCandidate != null && numberEquals(legacyWifiCount, 1) && !hasNamedWifi) {
		return legacyWifiCandidate
	}
	return null
}

val disconnectControllerTelemetry = fun() {
	clearResources()
}

/**
 * Copies the bytes into a number array for the native sender. Any throw rejects the promise;
 * otherwise it resolves after send returns.
 */
val sendControllerTelemetry = fun(bytes: Uint8Array): UTSPromise<Unit> {
	return UTSPromise<Unit>(fun(resolve: (value: Unit) -> Unit, reject: (reason: Any) -> Unit) {
		try {
			val values = UTSArray<Number>()
			var index: Number = 0
			while (index < bytes.length) {
				values.push(bytes[index])
				index++
			}
			UdpReceiverNative.send(values)
			resolve(Unit)
		} catch (error: Throwable) {
			reject(error)
		}
	})
}

/**
 * The rate is truncated by toInt, so 1.5 becomes 1.
 */
val speakStatusText = fun(text: String, rate: Number) {
	StatusTextTtsNative.speak(text, rate.toInt())
}

@Suppress("UNCHECKED_CAST")
@Throws(IOException::class)
fun startCurrentWifiTelemetry(config: NativeTelemetryConfig, listener: NativeTelemetryEventListener): UTSPromise<Unit> {
    if (!hasWifiPermission()) {
        return UTSPromise.reject(UTSError("请先允许附近 Wi-Fi 或定位权限")) as UTSPromise<Unit>
    }
    clearResources()
    val activity = UTSAndroid.getUniActivity() ?: return UTSPromise.reject(UTSError("无法获取 Android 页面上下文")) as UTSPromise<Unit>

    val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val currentSsid = getWifiManager()?.let { wifiManager ->
        connectedWifiSsid(wifiManager)
    } ?: ""
    
    val boundNetwork = if (currentSsid.isEmpty()) null else findCurrentWifiNetwork(manager, currentSsid)
    if (boundNetwork == null || currentSsid.isEmpty()) {
        return UTSPromise.reject(UTSError("请先在手机系统中连接设备 Wi-Fi")) as UTSPromise<Unit>
    }

    // State is set before the lock is taken. If the lock fails, clearResources undoes it.
    active = true
    activeSsid = currentSsid
    connectivityManager = manager
    readAddresses(manager.getLinkProperties(boundNetwork))
    
    if (!acquireMulticastLock()) {
        clearResources()
        return UTSPromise.reject(UTSError("无法启用 Wi-Fi 组播接收")) as UTSPromise<Unit>
    }

    // Captured after clearResources incremented the counter, so the network callback and the UDP
    // receiver share this session's value.
    val generation = callbackGeneration
    networkCallback = ControllerNetworkCallback(boundNetwork, listener, generation)
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
        
    manager.registerNetworkCallback(request, networkCallback!!)
    StatusTextTtsNative.warmUp()
    // Emitted before the receiver is started.
    emit(listener, "wifi-connected", "已使用手机系统当前 Wi-Fi 启动 UDP 监听", null)
    
    // 只转发当前这一次启动所产生的 UDP 事件
    UdpReceiverNative.start(boundNetwork, config.localPort.toInt(), config.remoteIp, config.remotePort.toInt()) { event ->
        if (!isCurrentCallback(generation)) return@start
        // Other event types, and packets without bytes, are dropped. Error events carry only the
        // local port.
        if (event.type == "listening") {
            emit(listener, "listening", event.message, null, event.localPort.toInt(), event.remoteHost, event.remotePort.toInt())
        } else if (event.type == "packet" && event.bytes != null) {
            emit(listener, "packet", event.message, toUint8Array(UTSArray.fromNative(event.bytes!!)), event.localPort.toInt(), event.remoteHost, event.remotePort.toInt())
        } else if (event.type == "error") {
            emit(listener, "error", event.message, null, event.localPort.toInt())
        }
    }

    // Resolves once the receiver has been started. Listening and any later errors arrive only
    // through the listener.
    return UTSPromise.resolve()
}
