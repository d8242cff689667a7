package io.dcloud.uniappxv

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide: one flag shared by every runtime in the process.
 */
internal object RuntimeFlags {
    /** False once the app quits. */
    val active = AtomicBoolean(true)
}
