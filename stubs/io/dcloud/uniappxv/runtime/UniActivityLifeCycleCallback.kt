// Stand-in for the runtime host's activity lifecycle callbacks (io.dcloud.uniappxv.runtime): the
// activity hands each of its lifecycle steps to every registered callback.
package io.dcloud.uniappxv.runtime

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

class UniActivityParams(val activity: Activity)

abstract class UniActivityLifeCycleCallback {
    open fun onStart(params: UniActivityParams) {}
    open fun onResume(params: UniActivityParams) {}
    open fun onPause(params: UniActivityParams) {}
    open fun onStop(params: UniActivityParams) {}
    open fun onDestroy(params: UniActivityParams) {}

    companion object {
        val callbacks = CopyOnWriteArrayList<UniActivityLifeCycleCallback>()

        fun dispatch(activity: Activity, step: UniActivityLifeCycleCallback.(UniActivityParams) -> Unit) {
            val params = UniActivityParams(activity)
            callbacks.forEach { it.step(params) }
        }
    }
}
