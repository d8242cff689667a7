// Replacement for the script runtime's Android host object (io.dcloud.uts.UTSAndroid). The start
// (AppLaunchActivity) tells it the app context and the current activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import io.dcloud.uniappxv.utils.ValueHelper
import java.io.File

object UTSAndroid {
    private var context: Context? = null
    private var activity: Activity? = null

    /** Requests waiting for the activity's onRequestPermissionsResult, by request code. */
    private val permissionRequests = HashMap<Int, Pair<List<String>, (granted: List<String>, denied: List<String>) -> Unit>>()
    private var nextRequestCode = 4100

    fun attach(appContext: Context, current: Activity?) {
        context = appContext
        activity = current
    }

    @get:JvmName("appContextValue")
    val appContext: Context?
        get() = context

    fun getAppContext(): Context? = context

    @get:JvmName("uniActivityValue")
    val uniActivity: Activity?
        get() = activity

    fun getUniActivity(): Activity? = activity

    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is Number -> "number"
        is String -> "string"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    fun getDispatcher(name: String): Dispatcher = Dispatcher(if (name == "main") Looper.getMainLooper() else Looper.myLooper() ?: Looper.getMainLooper())

    class Dispatcher(looper: Looper) {
        private val handler = Handler(looper)

        fun async(task: (param: Any?) -> Unit, param: Any?) {
            handler.post { task(param) }
        }
    }

    /**
     * Asks for the permissions not yet granted: granted(allRight, grantedList) runs when any is granted,
     * denied(doNotAskAgain, grantedList) when any is denied, so a partial grant calls both.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val missing = permissions.filter { ActivityCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            granted(true, permissions)
            return
        }
        requestPermissions(activity, missing) { _, deniedList ->
            val grantedList = permissions.filter { it !in deniedList }
            if (grantedList.isNotEmpty()) granted(deniedList.isEmpty(), grantedList)
            if (deniedList.isNotEmpty()) denied(doNotAskAgain(activity, deniedList), grantedList)
        }
    }

    fun requestPermissions(activity: Activity, permissions: List<String>, result: (granted: List<String>, denied: List<String>) -> Unit) {
        val code = synchronized(permissionRequests) {
            val code = nextRequestCode++
            permissionRequests[code] = Pair(permissions, result)
            code
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), code)
    }

    /** Called by the activity with the system's answer; a cancelled request (no results) denies all. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val (requested, result) = synchronized(permissionRequests) { permissionRequests.remove(requestCode) } ?: return
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        result(granted, requested.filter { it !in granted })
    }

    /** Denied for good: the system no longer explains any of them before asking. */
    fun doNotAskAgain(activity: Activity, denied: List<String>): Boolean =
        denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /** The host would show its permission notice; the stand-in logs the event. */
    fun dispatchPermissionRequestEvent(type: String, permissions: UTSArray<String>) {
        Log.i("UTSAndroid", "permission request $type: $permissions")
    }

    /** Resolves a page-relative or absolute resource path against the app's files folder. */
    fun convert2AbsFullPath(path: String): String {
        if (path.isEmpty() || path.contains("://") || path.startsWith("/")) return path
        val base = context?.filesDir ?: return path
        return File(base, path.removePrefix("./")).absolutePath
    }

    /** A CSS colour as an Android colour, or defaultColor. */
    fun convertToNativeColor(color: String, defaultColor: Int): Int = ValueHelper.valueToColor(color, defaultColor)
}
