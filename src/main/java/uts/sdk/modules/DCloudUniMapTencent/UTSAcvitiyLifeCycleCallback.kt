package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

/**
 * Forwards each activity lifecycle event to the wrapped map, so the map starts, pauses and is
 * destroyed along with the hosting activity.
 */
open class UTSAcvitiyLifeCycleCallback(map: TencentMapImpl) : UniActivityLifeCycleCallback() {
	/**
	 * The default instance built here is replaced right away in init by the map passed in.
	 */
	open var internalMap: TencentMapImpl = TencentMapImpl()
	init {
		internalMap = map
	}

	override fun onStart(params: UniActivityParams) {
		this.internalMap.onStart()
	}

	override fun onResume(params: UniActivityParams) {
		this.internalMap.onResume()
	}

	override fun onPause(params: UniActivityParams) {
		this.internalMap.onPause()
	}

	override fun onStop(params: UniActivityParams) {
		this.internalMap.onStop()
	}

	override fun onDestroy(params: UniActivityParams) {
		this.internalMap.onDestroy()
	}
}
