// The runtime API's app (io.dcloud.uniappxv.runtime.UniApp), as AppRuntime implements it.
package io.dcloud.uniappxv.runtime

import android.content.Context
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper

interface UniApp {
    val appIdStr: String
    val appConfig: AppConfig
    val id: Int
    val context: Context
    val isJSEngine: Boolean
    val appStartDuration: Long
    val redirectInfo: Map<String, Any?>
    val allPages: List<UniPage>
    val topPage: UniPage?

    fun addAppEventListener(eventType: String, function: (data: UTSJSONObject) -> Unit): UniCallbackWrapper
    fun addKeyEventListener(eventType: String, function: (data: UTSJSONObject) -> Unit): UniCallbackWrapper
    fun removeAppEventListener(wrapper: UniCallbackWrapper)
    fun removeKeyEventListener(wrapper: UniCallbackWrapper)
    fun findPageById(pageId: Int): UniPage?
    fun pauseRoute()
    fun resumeRoute()
    fun createPage(pageId: Int, pageName: String, params: Map<String, Any?>): UniPage
    fun createDialogPage(pageId: Int, pageName: String, params: Map<String, Any?>, parentPage: UniPage?): UniPage
    fun loadBitmap(src: String, width: Int, height: Int, listener: BitmapListener?): ImageLoaderAdapter.RequestHandle?
    fun quit()

    companion object {
        /** The running app, set by the start; getCurrentPages reads its pages. */
        @Volatile
        var current: UniApp? = null
    }
}
