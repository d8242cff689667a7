// Stand-in for the runtime's CSS line-height keyword (io.dcloud.uniappxv.runtime.UniCSSLineHeightType).
package io.dcloud.uniappxv.runtime

enum class UniCSSLineHeightType { Normal }
