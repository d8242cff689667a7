/*
 * Exposes the build's debug flag as a compile-time constant inside the runtime module.
 */
package io.dcloud.uniappxv

import calvevo.AeroLeap.BuildConfig

internal object APKConfig {
    const val DEBUG = BuildConfig.DEBUG
}
