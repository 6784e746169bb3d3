/*
 * Holds a dashboard reading plus the GPS distance since it. Each change returns a new copy, never
 * mutating the state. calibrate zeroes the since-calibration delta, while gpsTotalKm keeps growing
 * across calibrations.
 */
package com.elrevia.oscardrive.logic

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Odometer model: a calibrated anchor (km + when) plus summed GPS deltas
 * accumulated AFTER the anchor. current = anchor + deltaSinceAnchor.
 */
data class Odometer(
    val calibratedKm: Double = 0.0,
    val calibratedAtMs: Long = 0L,
    val gpsSinceCalKm: Double = 0.0,
    val gpsTotalKm: Double = 0.0,
) {
    val currentKm: Double get() = calibratedKm + gpsSinceCalKm
    /**
     * A calibration time or a positive km marks the odometer as set, so the default state counts
     * as unset.
     */
    val isSet: Boolean get() = calibratedAtMs > 0 || calibratedKm > 0

    /** Returns a new state with km added (no-op for non-positive). */
    fun addGps(km: Double): Odometer =
        if (km <= 0) this
        else copy(gpsSinceCalKm = gpsSinceCalKm + km, gpsTotalKm = gpsTotalKm + km)

    /** Calibration — resets the delta to zero. */
    fun calibrate(km: Double, nowMs: Long): Odometer =
        copy(calibratedKm = km.coerceAtLeast(0.0), calibratedAtMs = nowMs, gpsSinceCalKm = 0.0)

    /** Arabic explanation line. */
    fun explain(dateOf: (Long) -> String): String {
        if (!isSet) return "العدّاد لسه ماتكتبش — اكتبه من التابلوه مرة"
        return "${fmtKm(currentKm)} كم (${fmtKm(calibratedKm)} من التابلوه ${dateOf(calibratedAtMs)} + ${fmtKm(gpsSinceCalKm)} من الـGPS — تقريبى)"
    }

    companion object {
        /** 70292 → "70٬292" with the Arabic thousands separator. */
        fun fmtKm(km: Double): String {
            // Rounds to whole km and groups with US commas, then swaps each comma for the Arabic
            // separator: 70291.6 → "70,292" → "70٬292".
            val s = "%,d".format(Locale.US, km.roundToInt())
            return s.replace(',', '٬')
        }
    }
}
