package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Host
import org.robolectric.RuntimeEnvironment

const val TAHRIR_LAT = 30.0444
const val TAHRIR_LNG = 31.2357

/** One fix every [everyS] seconds, heading north from [lat] at each speed, moving as far as the speed goes. */
fun Host.drive(vararg kmh: Int, lat: Double = TAHRIR_LAT, everyS: Int = 1): Double {
    var la = lat
    for (v in kmh) {
        command("gps $la $TAHRIR_LNG $v")
        command("wait $everyS")
        la += v / 3.6 * everyS / 111_195.0
    }
    return la
}

/** Twenty seconds at 60 km/h (about 0.37 km), then a gentle stop. */
val CITY_DRIVE = IntArray(20) { 60 } + intArrayOf(48, 36, 24, 12, 0)

/** A host whose output lines are kept. */
fun host(startMs: Long? = null): Pair<Host, MutableList<String>> {
    val out = mutableListOf<String>()
    val h = if (startMs == null) Host({ out += it }) else Host({ out += it }, startMs)
    return h to out
}

val app get() = RuntimeEnvironment.getApplication()!!
