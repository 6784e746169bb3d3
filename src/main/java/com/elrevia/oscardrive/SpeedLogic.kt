/*
 * The one speed path of DriveService. onFix reads a speed from each fix (the GPS speed when its
 * accuracy allows, else the distance from the previous accurate fix), smooths it, and follows a
 * speeding episode against the limit: going over gives a first alert, staying over gives repeats
 * REPEAT_MS apart, coming back under ends it. onTick clears a speed whose last fix is older than
 * STALE_MS and ends an open episode at its last fix; that is also how the service flushes it when
 * it stops.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.Geo
import kotlin.math.roundToInt

class SpeedLogic {
    data class Fix(
        val timeMs: Long,
        val speedMps: Float?,
        val lat: Double,
        val lng: Double,
        val accuracyM: Float?,
        val speedAccMps: Float?,
    )

    /** One speeding episode: start and end, peak speed, the limit in force and where it began. */
    data class Violation(
        val startedAtMs: Long,
        val endedAtMs: Long,
        val maxSpeedKmh: Float,
        val limitKmh: Int,
        val durationS: Int,
        val lat: Double,
        val lng: Double,
    )

    sealed class Event {
        data class Alert(val first: Boolean, val speedKmh: Int, val limitKmh: Int) : Event()
        data class ViolationEnded(val v: Violation) : Event()
    }

    /** Smoothed km/h; null until a fix gives a speed, and again once fixes go stale. */
    var speedKmh: Float? = null
        private set
    val inViolation: Boolean get() = open != null

    private var lastSpeedMs = 0L
    private var prev: Fix? = null
    private var open: Open? = null

    private class Open(val startMs: Long, val limitKmh: Int, val lat: Double, val lng: Double, var maxKmh: Float) {
        var lastMs = startMs
        var alertMs = startMs
    }

    fun onFix(fix: Fix, limitKmh: Int): List<Event> {
        val accurate = fix.accuracyM == null || fix.accuracyM <= MAX_ACCURACY_M
        val p = prev
        val raw = when {
            fix.speedMps != null && (fix.speedAccMps == null || fix.speedAccMps <= MAX_SPEED_ACC_MPS) -> fix.speedMps * 3.6f
            accurate && p != null && fix.timeMs - p.timeMs in 1..STALE_MS ->
                (Geo.distanceM(p.lat, p.lng, fix.lat, fix.lng) / ((fix.timeMs - p.timeMs) / 1000.0) * 3.6).toFloat()
            else -> null
        }
        if (accurate) prev = fix
        if (raw == null) return emptyList()
        val s = speedKmh
        // A fresh start takes the reading as it is; afterwards each reading moves the speed halfway.
        val kmh = if (s == null || fix.timeMs - lastSpeedMs > STALE_MS) raw else s + SMOOTHING * (raw - s)
        speedKmh = kmh
        lastSpeedMs = fix.timeMs

        val v = open
        if (kmh <= limitKmh) return if (v == null) emptyList() else listOf(end(fix.timeMs))
        if (v == null) {
            open = Open(fix.timeMs, limitKmh, fix.lat, fix.lng, kmh)
            return listOf(Event.Alert(true, kmh.roundToInt(), limitKmh))
        }
        v.maxKmh = maxOf(v.maxKmh, kmh)
        v.lastMs = fix.timeMs
        if (fix.timeMs - v.alertMs < REPEAT_MS) return emptyList()
        v.alertMs = fix.timeMs
        return listOf(Event.Alert(false, kmh.roundToInt(), limitKmh))
    }

    fun onTick(nowMs: Long): List<Event> {
        if (speedKmh == null || nowMs - lastSpeedMs <= STALE_MS) return emptyList()
        speedKmh = null
        return listOfNotNull(open?.let { end(it.lastMs) })
    }

    private fun end(atMs: Long): Event {
        val v = open!!
        open = null
        return Event.ViolationEnded(Violation(v.startMs, atMs, v.maxKmh, v.limitKmh,
            ((atMs - v.startMs) / 1000).toInt(), v.lat, v.lng))
    }

    companion object {
        const val STALE_MS = 5_000L           // own GPS counts as live this long after a fix
        const val REPEAT_MS = 30_000L
        const val SMOOTHING = 0.5f
        const val MAX_ACCURACY_M = 30f        // as TripLogic: coarser fixes give no speed from position
        const val MAX_SPEED_ACC_MPS = 3f      // a GPS speed less sure than ±3 m/s (±11 km/h) is not used
    }
}
