package io.dcloud.uniappxv

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup

/** A node that lays out child hosts. */
interface GroupLayoutNode

/** Position and size in pixels within the parent. */
data class LayoutBounds(val left: Int, val top: Int, val width: Int, val height: Int)

/** A native view placed by the layout tree. */
interface LayoutHost {
    val androidView: View
    val isRealNativeView: Boolean
    /**
     * realParentView is an Android ViewGroup; parentView is a node of the layout tree.
     */
    var parentView: GroupLayoutNode?
    var realParentView: ViewGroup?
    val isFixed: Boolean
    val layoutSize: LayoutBounds?

    fun setFixed(value: Boolean)

    /**
     * Bounds are in pixels relative to the parent.
     */
    fun setLayoutSize(bounds: LayoutBounds)

    fun onChildChanged(view: View, index: Int)

    fun onStateChanged(state: Int)

    fun onReset()

    fun onRelease()

    fun drawOverlay(canvas: Canvas)

    fun destroy()
}
