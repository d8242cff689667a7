// Stand-in for the runtime's native-view element (io.dcloud.uniappxv.runtime.UniNativeViewElement):
// an element whose Android view is one that native code made.
package io.dcloud.uniappxv.runtime

import android.view.View

open class UniNativeViewElement(private val view: View) : UniViewElementImpl() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : View?> getAndroidView(): T = view as T
}
