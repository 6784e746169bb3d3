package com.elrevia.oscardrive.logic

import kotlin.math.roundToInt

object Parking {
    /** A fix with no accuracy, or accuracy above this (metres), is approximate. */
    const val APPROX_M = 50f
    /** A last fix within this distance (metres) of the saved spot counts as the same spot. */
    const val SAME_M = 30.0

    fun isApprox(p: ParkSpot) = p.accuracyM == null || p.accuracyM > APPROX_M

    /**
     * The last fix as a parking spot to recover, or null when there is no fix,
     * or it is no more than a minute newer than [lastPark], or it lies within
     * [SAME_M] of it.
     */
    fun recover(lastFix: ParkSpot?, lastPark: ParkSpot?): ParkSpot? {
        if (lastFix == null) return null
        if (lastPark != null) {
            if (lastFix.timeMs <= lastPark.timeMs + 60_000) return null
            if (Geo.distanceM(lastFix.lat, lastFix.lng, lastPark.lat, lastPark.lng) <= SAME_M) return null
        }
        return lastFix
    }

    /** Honest label: no accuracy claims beyond what the fix provided. The age text
     *  is passed in. */
    fun label(p: ParkSpot, ago: String): String {
        // An approximate fix is still the best we have, but must read as such —
        // never as a confident pin on the car. Accuracy kept as an integer only.
        val approx = if (isApprox(p)) " · \u062a\u0642\u0631\u064a\u0628\u0649" + (p.accuracyM?.let { "" + it.roundToInt() + "" } ?: "") else ""
        return "آخر مكان معروف للعربية — اتسجّل $ago$approx"
    }
}
