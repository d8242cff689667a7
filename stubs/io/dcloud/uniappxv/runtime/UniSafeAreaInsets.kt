// Stand-in for the runtime API's safe-area insets (io.dcloud.uniappxv.runtime.UniSafeAreaInsets), in dp.
package io.dcloud.uniappxv.runtime

data class UniSafeAreaInsets(var top: Double = 0.0, var right: Double = 0.0, var bottom: Double = 0.0, var left: Double = 0.0)
