/*
 * Once registerComponent has run, the "map" tag resolves to UniMapElement.
 */
package uts.sdk.modules.DCloudUniMapTencent

import io.dcloud.uniappxv.runtime.ExtElementRegister

open class UniMapElementRegister {
    companion object {
        fun registerComponent() {
            ExtElementRegister.registerElement("map",UniMapElement::class)
        }
    }
}
