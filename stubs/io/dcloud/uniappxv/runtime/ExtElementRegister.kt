// Stand-in for the runtime's registry of native element classes (io.dcloud.uniappxv.runtime.ExtElementRegister):
// a module links a tag to its element class; the engine creates the element when a page uses the tag.
package io.dcloud.uniappxv.runtime

import kotlin.reflect.KClass

object ExtElementRegister {
    private val elements = HashMap<String, KClass<out UniElement>>()

    fun registerElement(tag: String, elementClass: KClass<out UniElement>) {
        elements[tag] = elementClass
    }

    /** A new element for the tag, or null if no module registered it. */
    fun createElement(tag: String): UniElement? = elements[tag]?.java?.getDeclaredConstructor()?.newInstance()
}
