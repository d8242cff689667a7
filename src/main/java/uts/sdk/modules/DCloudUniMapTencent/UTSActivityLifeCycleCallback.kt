/*
 * Forwards each activity lifecycle event (start, resume, pause, stop, destroy) to the same-named
 * method on the wrapped TencentMapImpl and ignores the event parameters.
 */
package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

open class UTSActivityLifeCycleCallback(map: TencentMapImpl) : UniActivityLifeCycleCallback() {
	open var internalMap: TencentMapImpl = map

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
