package io.dcloud.uniappxv

import android.graphics.Matrix

class UniTransformSpec

/** A view that carries a transform; setting transform stores it as transformSpec. */
interface TransformHost {
    var transformSpec: UniTransformSpec
    var transform: UniTransformSpec
        get() = transformSpec
        set(value) {
            // transform is only an alias; implementations store transformSpec alone.
            transformSpec = value
        }
    var skewMatrix: Matrix?
    var zIndex: Int
}
