// Replacement for the permission library's request builder (com.hjq.permissions.XXPermissions), over Android's own request.
package com.hjq.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.dcloud.uts.UTSAndroid

class XXPermissions private constructor(private val activity: Activity) {
    private val permissions = ArrayList<String>()

    fun permission(list: List<String>): XXPermissions {
        permissions.addAll(list)
        return this
    }

    /** Asks Android; granted ones go to onGranted (allGranted when none is denied), then denied ones to onDenied. */
    fun request(callback: OnPermissionCallback) {
        UTSAndroid.requestPermissions(activity, permissions) { granted, denied ->
            if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
            if (denied.isNotEmpty()) callback.onDenied(denied.toMutableList(), UTSAndroid.doNotAskAgain(activity, denied))
        }
    }

    companion object {
        fun with(activity: Activity): XXPermissions = XXPermissions(activity)

        fun getDenied(context: Context, permissions: List<String>): MutableList<String> =
            permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }.toMutableList()
    }
}
