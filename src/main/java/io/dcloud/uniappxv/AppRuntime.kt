/*
 * Holds the per-app runtime state behind the UniApp interface and drives its life cycle from
 * native library loading to teardown. Listener registration, page creation and route control are
 * handed to the page manager and the two event dispatchers, so this class mostly sequences those
 * helpers. initializeApp must run first: it loads libraries and asks Bridge to create the app.
 * runState moves from RUNNING exactly once, either to DESTROYED through destroyRuntime or to
 * STOPPING through restartRuntime. Both paths share releaseResources, which sends onExit before it
 * clears listeners, queues and page stacks.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.view.KeyEvent
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.adapter.BitmapLoader
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.js_invoke.JSMethodInvoke
import io.dcloud.uniappxv.json_bridge.core.NativeChannel
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniAppNewIntentEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.runtime.UniThemeChangeEvent
import io.dcloud.uniappxv.utils.SPUtil
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.utsMapOf
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * 应用运行时，维护应用唯一标识与应用配置
 */
internal class AppRuntime(
    override val appIdStr: String,
    val runtimeId: Int,
    override val appConfig: AppConfig,
    private val redirectUrl: String?
) : UniApp {
    /**
     * Read without a lock, but written only inside the synchronized updateSafeAreaInsets.
     */
    @Volatile
    var safeAreaInsets: UniSafeAreaInsets? = null

    /**
     * While true, updateSafeAreaInsets ignores new insets and keeps the last stored value.
     */
    @Volatile
    var insetsFrozen = false

    var launchUri: Uri? = null
    /**
     * Read and cleared by dispatchOnShow, so each pending intent is delivered at most once.
     */
    var pendingIntent: PendingIntentHolder? = null
    /**
     * Weak so that this runtime does not keep a finished Activity alive; read it through
     * getActivity.
     */
    var activityRef: WeakReference<AppLaunchActivity>? = null
    /**
     * Compare-and-set guards ensure that only the first of destroyRuntime or restartRuntime runs
     * its teardown; every later call finds the state is no longer RUNNING.
     */
    private val runState = AtomicReference(AppState.RUNNING)

    /** 页面生命周期管理器 */
    private val pageManager = PageManager(this)

    /** JS invoke 渠道注册表 */
    private val channelRegistry = JsInvokeRegistry(this)

    /**
     * Created on first use; releaseResources reads its listeners, so teardown also creates it if
     * it was never used.
     */
    private val keyEventDispatcher: KeyEventDispatcher by lazy {
        KeyEventDispatcher(this)
    }
    val appEventDispatcher: AppEventDispatcher by lazy {
        AppEventDispatcher(this)
    }

    private val uriRewriter = UriRewriter(this)
    private val bitmapLoader = BitmapLoader()
    val runtimeEnvironment = RuntimeEnvironment(
        HostEngine.application,
        appIdStr,
        appConfig
    )
    /**
     * Starts from the system night-mode bits: UI_MODE_NIGHT_YES gives "dark", and NO or undefined
     * gives "light". After that, only updateCurrentTheme changes it.
     */
    var currentTheme: String = when (HostEngine.application.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
    ) {
        Configuration.UI_MODE_NIGHT_YES -> "dark"
        Configuration.UI_MODE_NIGHT_NO -> "light"
        else -> "light"
    }

    var ready: Boolean = true

    /**
     * The map is created on first access and has no fixed key type.
     */
    val extrasLazy by lazy { mutableMapOf<Any, Any>() }

    fun saveAppTheme(theme: String) {
        // Values outside these three are dropped silently, so the stored preference is always one
        // of them. The key is prefixed with the app id, which keeps a separate preference for each
        // app.
        if (theme in listOf("auto", "dark", "light")) {
            SPUtil.put("${appIdStr}__appTheme", theme)
        }
    }

    override fun addAppEventListener(
        eventType: String, function: (data: UTSJSONObject) -> Unit
    ): UniCallbackWrapper {
        // Each add and remove method checks that it is called on the UI thread before it touches
        // the dispatcher.
        ThreadManager.checkUIThread("addAppEventListener")
        return appEventDispatcher.addListener(eventType, function)
    }

    override fun addKeyEventListener(
        eventType: String, function: (data: UTSJSONObject) -> Unit
    ): UniCallbackWrapper {
        ThreadManager.checkUIThread("addKeyEventListener")
        return keyEventDispatcher.addListener(eventType, function)
    }

    override fun removeAppEventListener(wrapper: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeAppEventListener")
        appEventDispatcher.removeListener(wrapper)
    }

    override fun removeKeyEventListener(wrapper: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeKeyEventListener")
        keyEventDispatcher.removeListener(wrapper)
    }

    /**
     * 初始化 App 运行时
     * 加载原生库并通过 Bridge 创建应用
     * @return true 表示初始化成功，false 表示失败
     */
    fun initializeApp(): Boolean {
        // Both library loads happen only for the JS engine; every failure is logged and
        // initialization carries on to Bridge.createApp.
        if (appConfig.isJSEngine) {
            // 加载扩展组件库
            try {
                System.loadLibrary("ext_component")
            } catch (e: UnsatisfiedLinkError) {
                // 记录错误但不阻止应用继续运行
                UniLog.e("UniApp", "Failed to load ext_component library: ${e.message}")
                e.printStackTrace()
            } catch (e: SecurityException) {
                UniLog.e("UniApp","Security exception while loading ext_component library: ${e.message}")
            } catch (e: Exception) {
                UniLog.e("UniApp","Unexpected error while loading ext_component library: ${e.message}")
            }
            if (!appConfig.dynamicRender) {
                try {
                    // The suffix is the text after the last "__", in upper case: "demo__abc" gives
                    // "unixvABC". With no "__" the whole id is used.
                    val librarySuffix = appIdStr.substringAfterLast("__").uppercase()
                    val libName = "unixv$librarySuffix"
                    // The companion set is shared by every runtime, so a library already loaded by
                    // another runtime in this process is skipped. A name is added only after its
                    // load succeeds.
                    if (!loadedNativeLibraries.contains(libName)) {
                        if (APKConfig.DEBUG) {
                            // The path is built by plain concatenation, so nativeLibraryDir is
                            // expected to end with a separator.
                            System.load(runtimeEnvironment.nativeLibraryDir + "lib$libName.so")
                        } else {
                            System.loadLibrary(libName)
                        }
                        loadedNativeLibraries.add(libName)
                    }
                } catch (e: UnsatisfiedLinkError) {
                    UniLog.e("UniApp","Failed to load native library for app $appIdStr: ${e.message}")
                    e.printStackTrace()
                } catch (e: SecurityException) {
                    UniLog.e("UniApp","Security exception while loading native library for app $appIdStr: ${e.message}")
                } catch (e: Exception) {
                    UniLog.e("UniApp","Unexpected error while loading native library for app $appIdStr: ${e.message}")
                }
            }
        }

        // V8 Inspector 仅在其类存在时启用
        val v8Enabled = try {
            Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
            true
        } catch (e: Throwable) {
            false
        }
        // The inspector is switched on before createApp when the inspector class can be found.
        if (v8Enabled) {
            Bridge.setV8InspectorEnabled(true)
        }

        // 跟随系统时使用当前系统主题
        var appTheme = getSavedAppTheme()
        // "auto" is swapped for the current system theme, so Bridge is given a concrete light or
        // dark value in this case.
        if (appTheme == "auto") {
            appTheme = currentTheme
        }

        // 通过 Bridge 创建应用实例
        val created = Bridge.createApp(
            runtimeId,
            runtimeEnvironment.nativeLibraryDir,
            appConfig.isJSEngine,
            !appConfig.dynamicRender,
            when (appTheme) {
                "light" -> 0
                "dark" -> 1
                "auto" -> 2
                else -> 0
            }
        )
        // After a successful create, the inspector's static start method is called by reflection
        // with the runtime id, app name and library directory. A failure here is only logged and
        // does not change the result.
        if (created) {
            val appName = appConfig.name
            val libraryDir = runtimeEnvironment.nativeLibraryDir
            val inspectorAvailable = try {
                Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                true
            } catch (e: Throwable) {
                false
            }
            if (inspectorAvailable) {
                Bridge.setV8InspectorEnabled(true)
                try {
                    Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                        .getMethod("start", Int::class.javaPrimitiveType!!, String::class.java, String::class.java)
                        .invoke(null, runtimeId, appName, libraryDir)
                } catch (e: Throwable) {
                    UniLog.e("V8Inspector", "Failed to start V8 inspector", e)
                }
            }
        }

        // The result comes from Bridge.createApp alone; library load and inspector errors do not
        // affect it.
        return created
    }

    fun getSavedAppTheme(): String {
        // Falls back to the configured default when nothing has been saved for this app id.
        return SPUtil.get("${appIdStr}__appTheme")
            ?: appConfig.defaultAppTheme
    }

    /**
     * 获取关联的 AppLaunchActivity
     * 如果 Activity 已被销毁或引用已清理，返回 null
     *
     * @return AppLaunchActivity 实例，如果不可用则返回 null
     */
    fun getActivity(): AppLaunchActivity? {
        // Returns null when the Activity has been collected, is finishing or is destroyed.
        return activityRef?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
    }

    /**
     * 通过 pageId 查找页面
     *
     * @param pageId 页面 ID
     * @return 页面实例，如果页面不存在则返回 null
     */
    override fun findPageById(pageId: Int): UniPage? = this.pageManager.pages[pageId]

    /**
     * 检查应用是否处于运行状态
     *
     * @return true 表示应用正在运行，false 表示已停止或正在停止
     */
    fun isRunning(): Boolean {
        return runState.get() == AppState.RUNNING
    }

    override fun pauseRoute() {
        pageManager.routePaused = true
    }

    override fun resumeRoute() {
        // Pending routes are processed before pending callbacks.
        pageManager.routePaused = false
        pageManager.processPendingRoutes()
        pageManager.processPendingCallbacks()
    }

    override fun createPage(pageId: Int, pageName: String, params: io.dcloud.uts.Map<String, Any?>): UniPage {
        return this.pageManager.createPage(pageId, pageName, params)
    }

    override fun createDialogPage(
        pageId: Int,
        pageName: String,
        params: io.dcloud.uts.Map<String, Any?>,
        parentPage: UniPage?
    ): UniPage {
        return this.pageManager.createDialogPage(pageId, pageName, params, parentPage)
    }

    fun dispatchOnShow() {
        // The order is app-level onShow, then any pending intent, then the dispatcher's onShow
        // listeners.
        if (CEventManager.hasAppEventListener(id, "onShow")) {
            CEventManager.notifyAppEvent(this, UniAppEvent("onShow"))
        }

        pendingIntent?.let {
            // Cleared before the listener check, so an intent is dropped when nobody listens for
            // onNewIntent.
            pendingIntent = null
            if (CEventManager.hasAppEventListener(id, "onNewIntent")) {
                CEventManager.notifyAppEvent(
                    this,
                    UniAppNewIntentEvent("onNewIntent", it.intentData, null)
                )
            }
        }

        if (appEventDispatcher.hasListener("onShow")) {
            appEventDispatcher.dispatch(UniAppEvent("onShow"))
        }
    }

    /**
     * 处理返回按钮事件
     * 通知已注册的返回按钮监听器。
     *
     * @return true 表示事件已被消费，false 表示未被消费
     */
    fun handleBackButton(): Boolean {
        var jsConsumed = false

        // 如果有监听器，通知监听器
        val hasDispatcherListener = keyEventDispatcher.hasListener("onBackButton")
        val hasManagerListener = CEventManager.hasKeyEventListener(id, "onBackButton")
        if (hasDispatcherListener || hasManagerListener) {
            val keyEvent =
                keyEventDispatcher.createKeyEvent("onBackButton", KeyEvent.KEYCODE_BACK)
            if (hasManagerListener) {
                // The manager's result is recorded first.
                jsConsumed = CEventManager.notifyKeyEvent(this, keyEvent)
            }
            if (hasDispatcherListener) {
                // dispatch is evaluated before the OR, so dispatcher listeners still run when the
                // manager already consumed the event. With no listeners on either channel the
                // result is false.
                jsConsumed = keyEventDispatcher.dispatch(keyEvent) || jsConsumed
            }
        }
        return jsConsumed
    }

    internal fun destroyRuntime() {
        // Only a transition from RUNNING continues, so repeated calls, or a call after
        // restartRuntime, do nothing.
        if (!runState.compareAndSet(AppState.RUNNING, AppState.DESTROYED)) return
        try {
            releaseResources()
        } finally {
            // Runs even when releaseResources throws, so the native app is always destroyed once
            // this point is reached.
            Bridge.destroyApp(runtimeId)
        }
    }

    @Synchronized
    fun updateSafeAreaInsets(insets: UniSafeAreaInsets) {
        if (!insetsFrozen) {
            // A copy is stored, so later changes to the caller's object do not alter the saved
            // insets.
            safeAreaInsets = insets.copy()
        }
    }

    private fun releaseResources() {
        JSMethodInvoke.clearApp(id)

        // The inspector is stopped only in debug builds, even though initializeApp starts it
        // whenever the class exists.
        if (APKConfig.DEBUG) {
            val inspectorAvailable = try {
                Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                true
            } catch (e: Throwable) {
                false
            }
            if (inspectorAvailable) {
                try {
                    Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                        .getMethod("stop", Int::class.javaPrimitiveType!!)
                        .invoke(null, id)
                } catch (e: Throwable) {
                    UniLog.e("V8Inspector", "Failed to stop V8 inspector", e)
                }
            }
        }

        // onExit is sent through both channels before the listener maps are cleared below; moving
        // the clearing earlier would silence these notifications.
        if (CEventManager.hasAppEventListener(id, "onExit")) {
            CEventManager.notifyAppEvent(this, UniAppEvent("onExit"))
        }

        if (appEventDispatcher.hasListener("onExit")) {
            appEventDispatcher.dispatch(UniAppEvent("onExit"))
        }

        // 清理应用级事件监听器
        CEventManager.clearAppScopedListeners(id)

        // 清理所有未回调的异步资源
        NativeChannel.cleanupCallbacksForRuntimeDestroy()

        // Each listener list is emptied before its map is cleared.
        keyEventDispatcher.listeners.value.values.forEach { it.clear() }
        keyEventDispatcher.listeners.value.clear()
        appEventDispatcher.listeners.value.values.forEach { it.clear() }
        appEventDispatcher.listeners.value.clear()

        // Queued routes and callbacks are dropped before pages are released, so nothing queued can
        // run against a released page.
        pageManager.routeQueue.clear()
        pageManager.callbackQueue.clear()
        pageManager.releasePages()
        pageManager.pages.clear()
        pageManager.pageStack.clear()
        pageManager.dialogStack.clear()
        pageManager.navigating.set(false)
        pageManager.closing.set(false)
        channelRegistry.listeners.value.clear()
        channelRegistry.notifyListeners.value.clear()

        StartupStats.records.remove(appIdStr)
    }

    fun updateCurrentTheme(theme: String) {
        // Nothing happens when the theme is unchanged, so listeners fire only on real transitions.
        if (this.currentTheme != theme) {
            this.currentTheme = theme
            val event = UniThemeChangeEvent("onThemeChange", theme)
            CEventManager.notifyAppEvent(this, event)
            AppThemeRegistry.osThemeChangeListeners[appIdStr]?.let { listeners ->
                for (entry in listeners.entries) {
                    // OS-theme listeners always receive the new value, for example {osTheme:
                    // "dark"}.
                    entry.value.invoke(UTSJSONObject(mapOf("osTheme" to event.theme)))
                }
            }
            // App-theme listeners are notified only when the saved preference is "auto". Example:
            // saved "auto" and the system moves from light to dark, so they get {appTheme:
            // "dark"}. With a saved "light", only the OS-theme listeners fire.
            if (getSavedAppTheme() == "auto") {
                AppThemeRegistry.syncAppTheme(this)
                val appTheme = event.theme
                AppThemeRegistry.appThemeChangeListeners[appIdStr]?.let { listeners ->
                    for (entry in listeners.entries) {
                        entry.value.invoke(UTSJSONObject(mapOf("appTheme" to appTheme)))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Process-wide record of library names loaded by any runtime.
         */
        private val loadedNativeLibraries = mutableSetOf<String>()
    }

    override fun loadBitmap(
        src: String, width: Int, height: Int, listener: BitmapListener?
    ): ImageLoaderAdapter.RequestHandle? {
        val uri = try {
            // Both an empty src and a parse or rewrite error report through listener.onFail and
            // return null, without starting a load.
            if (src.isEmpty()) {
                listener?.onFail("loadBitmap: src is empty")
                return null
            }
            // The source is passed through uriRewriter before loading, and the rewritten string is
            // what the loader receives.
            uriRewriter.rewrite(Uri.parse(src)).toString()
        } catch (e: Throwable) {
            listener?.onFail("loadBitmap: failed to rewrite uri: ${e.message}")
            return null
        }
        return bitmapLoader.loadBitmap(uri, width, height, listener)
    }

    fun restartRuntime(restartId: Long): Boolean {
        // Returns false unless the runtime was RUNNING. The state then stays STOPPING, which
        // blocks destroyRuntime as well.
        if (!runState.compareAndSet(AppState.RUNNING, AppState.STOPPING)) return false
        // Teardown runs in the callback after all pages close, so this method returns true once
        // the close is requested.
        pageManager.closeAllPages(true) {
            try {
                releaseResources()
            } catch (e: Exception) {
                UniLog.e("RuntimeRestart", "cleanup Kotlin runtime failed appId=$runtimeId", e)
            } finally {
                HostEngine.onRuntimeRestartNativeTeardownStarted(restartId)
                Bridge.destroyAppForRestart(runtimeId, restartId)
            }
        }
        return true
    }

    override val redirectInfo: io.dcloud.uts.Map<String, Any?>
        get() = utsMapOf("debug" to mapOf("url" to redirectUrl))

    override val context: Context
        get() = HostEngine.application

    override val allPages: List<UniPage>
        get() = pageManager.pages.values.toList()

    override val topPage: UniPage?
        get() = pageManager.findTopPage()

    override val isJSEngine: Boolean
        get() = appConfig.isJSEngine

    override val appStartDuration: Long
        get() {
            val entry = StartupStats.recordFor(appIdStr)
            // The recorded finish time minus the shared start time.
            return entry.finishTime - StartupStats.startTime
        }

    override val id: Int
        get() = runtimeId

    override fun quit() {
        // Under the lock, the main handler is disabled, its generation is advanced, any pending
        // task is removed and the active flag is cleared.
        synchronized(MainHandlerLock.lock) {
            MainHandlerLock.enabled = false
            MainHandlerLock.generation++
            MainHandlerLock.pendingTask?.let {
                MainHandlerLock.handler.removeCallbacks(it)
                MainHandlerLock.pendingTask = null
            }
            RuntimeFlags.active.set(false)
        }
        // The Activity is closed and destroyRuntime runs only after all pages have closed.
        pageManager.closeAllPages(false) {
            getActivity()?.closePageActivity(true)
            destroyRuntime()
        }
    }
}
