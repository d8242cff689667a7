// Stand-in for the runtime's element tree (io.dcloud.uniappxv.runtime): page rendering is the engine's,
// so an element only keeps its id, tag, children and the Android view that backs it.
package io.dcloud.uniappxv.runtime

import android.view.View

interface UniElement {
    var id: String
    val tagName: String
    val parentElement: UniElement?

    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("androidViewValue")
    val androidView: View?

    fun appendChild(child: UniElement)

    fun getFirstChild(): UniElement?

    /** Finds a descendant by "#id". */
    fun querySelector(selector: String): UniElement?
}

open class UniViewElementImpl : UniElement {
    override var id: String = ""
    override var tagName: String = "VIEW"
    open var nodeName: String = "VIEW"
    override var parentElement: UniElement? = null
    private val children = ArrayList<UniElement>()

    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("androidViewValue")
    final override val androidView: View?
        get() = getAndroidView<View?>()

    @Suppress("UNCHECKED_CAST")
    open fun <T : View?> getAndroidView(): T = null as T

    override fun appendChild(child: UniElement) {
        children.add(child)
        if (child is UniViewElementImpl) child.parentElement = this
    }

    override fun getFirstChild(): UniElement? = children.firstOrNull()

    override fun querySelector(selector: String): UniElement? {
        val id = selector.removePrefix("#")
        for (child in children) {
            if (child.id == id) return child
            child.querySelector(selector)?.let { return it }
        }
        return null
    }
}
