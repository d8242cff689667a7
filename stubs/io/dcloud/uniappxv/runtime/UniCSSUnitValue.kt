// Stand-in for the runtime's CSS value (io.dcloud.uniappxv.runtime.UniCSSUnitValue).
package io.dcloud.uniappxv.runtime

/** unit: 0 number, 2 px, 3 rpx, 4 %, 5 em, 6 rem. */
data class UniCSSUnitValue(val value: Float, val unit: Int)
