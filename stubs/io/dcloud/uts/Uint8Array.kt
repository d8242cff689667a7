// Replacement for the script runtime's Uint8Array (io.dcloud.uts.Uint8Array): bytes stored as 0..255.
package io.dcloud.uts

open class Uint8Array(length: Number) {
    private val bytes = ByteArray(length.toInt())

    val length: Number
        get() = bytes.size

    operator fun get(index: Number): Number = bytes[index.toInt()].toInt() and 0xff

    operator fun set(index: Number, value: Number) {
        bytes[index.toInt()] = value.toInt().toByte()
    }
}
