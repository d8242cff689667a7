package testsupport

import android.os.Looper
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app the way the launcher does: AppLaunchActivity created, started and resumed. */
fun startApp(): ActivityController<AppLaunchActivity> = Robolectric.buildActivity(AppLaunchActivity::class.java).setup()

/** Calls a registered module method as a script page does. */
fun callModule(module: String, methodId: Number, vararg args: Any?): Any? = Bridge.callUTSMethod(module, methodId, *args)

/** A script function: records every call's arguments. */
class ScriptFunction {
    val calls = ArrayList<List<Any?>>()
    // Returns null to the caller after recording the arguments.
    val callback = UTSCallback { args -> calls.add(args.toList()); null }
    // First argument of the most recent call, or null before any call.
    val last: Any? get() = calls.lastOrNull()?.firstOrNull()
}

fun options(vararg pairs: Pair<String, Any?>) = UTSJSONObject(mapOf(*pairs))

/**
 * Runs main-looper tasks that are due now. Delayed tasks need idleFor.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
