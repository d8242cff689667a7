/*
 * Wraps a single no-argument callback in a data class.
 */
package io.dcloud.uniappxv

data class WaitNativeRenderCallback(val callback: () -> Unit)
