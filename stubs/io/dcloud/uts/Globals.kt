// Replacement for the script runtime's globals (io.dcloud.uts): timers on the main looper, console, Date,
// Math and the String methods the modules call.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.text.indexOf as textIndexOf

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 1

fun setInterval(callback: () -> Unit, delay: Number): Number = synchronized(timers) {
    val id = nextTimerId++
    val period = delay.toLong().coerceAtLeast(0)
    val tick = object : Runnable {
        override fun run() {
            if (synchronized(timers) { timers[id] } !== this) return
            timerHandler.postDelayed(this, period)
            callback()
        }
    }
    timers[id] = tick
    timerHandler.postDelayed(tick, period)
    id
}

fun clearInterval(id: Number) {
    synchronized(timers) { timers.remove(id.toInt()) }?.let { timerHandler.removeCallbacks(it) }
}

object console {
    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun random(): Number = kotlin.random.Random.nextDouble()

    fun floor(value: Number): Number = normalizeNumber(kotlin.math.floor(value.toDouble()))
}

fun String.indexOf(searchString: String, position: Number = 0): Number = textIndexOf(searchString, position.toInt())

/**
 * Throws when start is greater than end or either is out of range; JavaScript swaps the two and
 * clamps them instead.
 */
fun String.substring(start: Number, end: Number = length): String = subSequence(start.toInt(), end.toInt()).toString()

fun String.toUpperCase(): String = uppercase()
