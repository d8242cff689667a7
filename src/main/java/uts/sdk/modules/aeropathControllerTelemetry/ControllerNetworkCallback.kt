/*
 * Network callback that acts only while isCurrentCallback(generation) holds and the event concerns
 * the monitored network. Losing that network emits an error and clears resources, and link changes
 * reread addresses and emit an update.
 */
package uts.sdk.modules.aeropathControllerTelemetry

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network

open class ControllerNetworkCallback(
	private var monitoredNetwork: Network,
	private var listener: (event: NativeTelemetryEvent) -> Unit,
	private var generation: Number
) : ConnectivityManager.NetworkCallback() {
	override fun onLost(network: Network) {
		// Events from other networks or outdated generations are ignored.
		if (isCurrentCallback(generation) && network == monitoredNetwork) {
			emit(listener, "error", "Wi-Fi 已断开", null);
			clearResources();
		}
	}
	override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
		if (isCurrentCallback(generation) && network == monitoredNetwork) {
			readAddresses(properties);
			emit(listener, "network-addresses", "Wi-Fi 网络地址已更新", null);
		}
	}
}
