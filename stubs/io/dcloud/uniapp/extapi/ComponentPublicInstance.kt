// Stand-in for the app API's component instance (io.dcloud.uniapp.extapi.ComponentPublicInstance): its root element.
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement

open class ComponentPublicInstance {
    open var `$el`: UniElement? = null
}
