/*
 * Starts and hosts one app runtime in this activity. onCreate sets the application, attaches the
 * activity to UTSAndroid and starts the runtime, then reports safe-area insets in dp and registers
 * native modules and the components the build lists. Lifecycle steps go to registered activity
 * callbacks and to the runtime, which gets show on resume, back presses, theme changes and new
 * intents. startRuntime can run again to replace the runtime after a restart; the runtime is
 * destroyed only when the activity finishes.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import calvevo.AeroLeap.BuildConfig
import calvevo.AeroLeap.R
import io.dcloud.uniappxv.AppRuntime
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.PendingIntentHolder
import io.dcloud.uniappxv.StartupStats
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uts.UTSAndroid
import org.json.JSONArray
import java.lang.ref.WeakReference

/**
 * The app's start: creates the runtime, registers every native module and the components that the
 * build lists, and hands show, back and close to the runtime.
 */
class AppLaunchActivity : Activity() {
    /**
     * Set in startRuntime during onCreate; every later callback assumes it is set.
     */
    internal lateinit var runtime: AppRuntime

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any runtime is created.
        HostEngine.application = application
        UTSAndroid.attach(applicationContext, this)
        startRuntime()
        // Insets arrive in pixels and go to the runtime in dp as top, right, bottom, left: 84 px
        // at density 2.625 is 32 dp. The view then applies them as usual.
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            val density = resources.displayMetrics.density.toDouble()
            @Suppress("DEPRECATION")
            runtime.updateSafeAreaInsets(UniSafeAreaInsets(insets.systemWindowInsetTop / density, insets.systemWindowInsetRight / density, insets.systemWindowInsetBottom / density, insets.systemWindowInsetLeft / density))
            view.onApplyWindowInsets(insets)
        }
        // Module methods are registered after the runtime exists.
        uts.sdk.modules.aeropathControllerTelemetry.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.uniBluetoothPermission.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniPrompt.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniActionSheet.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.utsOpenSchema.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniOpenLocation.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniRequestSystemPermission.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniLocation.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniScanCode.UniUTSMethodRegister.registerUTSMethod()
        uts.sdk.modules.DCloudUniWeixinCommon.UniUTSMethodRegister.registerUTSMethod()
        // Components that the build lists but that this app does not ship are skipped.
        val components = JSONArray(BuildConfig.UTSComponents)
        for (index in 0 until components.length()) {
            val register = try {
                Class.forName(components.getJSONObject(index).getString("delegateClass")).getField("Companion").get(null)
            } catch (_: ClassNotFoundException) {
                continue
            }
            register.javaClass.getMethod("registerComponent").invoke(register)
        }
    }

    /** Creates and initialises a runtime for this activity: at the start, and again after a restart. */
    internal fun startRuntime() {
        // Replaces any earlier runtime of this activity, with the build's application id and
        // runtime id 1.
        runtime = AppRuntime(BuildConfig.APPLICATION_ID, 1, AppConfig(getString(R.string.app_name)), null)
        // Held weakly so the runtime does not keep a destroyed activity alive.
        runtime.activityRef = WeakReference(this)
        UniApp.current = runtime
        runtime.initializeApp()
        // Records are kept per app id, so only the first start stores its time and restarts reuse
        // it.
        StartupStats.recordFor(runtime.appIdStr)
    }

    override fun onStart() {
        super.onStart()
        // Activity callbacks get start and resume after the platform step, and pause, stop and
        // destroy before it.
        UniActivityLifeCycleCallback.dispatch(this) { onStart(it) }
    }

    override fun onResume() {
        super.onResume()
        // Attached again so UTSAndroid refers to this activity after another one has been in
        // front.
        UTSAndroid.attach(applicationContext, this)
        UniActivityLifeCycleCallback.dispatch(this) { onResume(it) }
        // The app's show listeners run after the activity callbacks.
        runtime.dispatchOnShow()
    }

    override fun onPause() {
        UniActivityLifeCycleCallback.dispatch(this) { onPause(it) }
        super.onPause()
    }

    override fun onStop() {
        UniActivityLifeCycleCallback.dispatch(this) { onStop(it) }
        super.onStop()
    }

    override fun onDestroy() {
        UniActivityLifeCycleCallback.dispatch(this) { onDestroy(it) }
        // Only a finishing activity ends the runtime.
        if (isFinishing) runtime.destroyRuntime()
        // Registered activity callbacks do not outlive this activity.
        UniActivityLifeCycleCallback.callbacks.clear()
        // Detaches only while this activity is still the attached one, so a newer activity's
        // attachment stays.
        if (UTSAndroid.getUniActivity() === this) UTSAndroid.attach(applicationContext, null)
        super.onDestroy()
    }

    /** The manifest keeps the activity across night-mode changes, so the runtime follows the new theme. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The night bits decide: UI_MODE_NIGHT_YES gives "dark", any other value "light".
        runtime.updateCurrentTheme(if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light")
    }

    /** The intent reaches the app's onNewIntent listeners on the next show. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent then returns the new intent.
        setIntent(intent)
        // Only the data string is kept, and a newer intent replaces one not yet delivered.
        runtime.pendingIntent = PendingIntentHolder(intent.dataString)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The runtime gets the back press first; the default handling runs only when the runtime
        // did not consume it.
        if (!runtime.handleBackButton()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Closes the page activity; quitting the app closes it for good. */
    fun closePageActivity(quit: Boolean) {
        // finishAndRemoveTask also removes the task from the recent tasks.
        if (quit) finishAndRemoveTask() else finish()
    }
}
