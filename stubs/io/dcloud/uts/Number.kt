// Replacement for the script runtime's Number operators (io.dcloud.uts): script numbers arrive as any
// kotlin.Number; integral results stay Int, others become Double.
package io.dcloud.uts

val Infinity: Number = Double.POSITIVE_INFINITY

fun normalizeNumber(value: Double): Number =
    if (value % 1.0 == 0.0 && value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value

private fun isIntegral(value: Number): Boolean = value is Int || value is Short || value is Byte

operator fun Number.plus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) normalizeNumber(this.toDouble() + other.toDouble()) else this.toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) normalizeNumber(this.toDouble() - other.toDouble()) else this.toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isIntegral(this) && isIntegral(other)) normalizeNumber(this.toDouble() * other.toDouble()) else this.toDouble() * other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean =
    if (a == null || b == null) a == b else a.toDouble() == b.toDouble()

@JvmName("numberEqualsTo")
fun Number.numberEquals(other: Number?): Boolean = numberEquals(this, other)

/** Script Number.toString(radix): integral values print without a fraction. */
fun Number.toString(radix: Number): String {
    val value = this.toDouble()
    // A fractional value ignores radix and prints in decimal, so 0.5.toString(2) gives "0.5" where
    // JavaScript gives "0.1".
    return if (value % 1.0 == 0.0 && !value.isInfinite()) java.lang.Long.toString(value.toLong(), radix.toInt()) else value.toString()
}

infix fun Number.and(other: Number): Number = this.toInt() and other.toInt()

/**
 * toInt saturates rather than wrapping like JavaScript, so 2147483648 or 0 gives 2147483647, not
 * -2147483648.
 */
infix fun Number.or(other: Number): Number = this.toInt() or other.toInt()

infix fun Number.shr(bits: Number): Number = this.toInt() shr bits.toInt()

fun Number.inv(): Number = this.toInt().inv()
