/*
 * Stateless geometry on latitude and longitude in degrees. It provides great-circle distance,
 * initial bearing and angle difference, and turns a bearing into a compass label or arrow through
 * a shared octant index. It also renders distances as rounded Arabic phrases and builds a map
 * link, formatting numbers with Locale.US so decimals always use a dot.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure, Android-free geometry helpers.
 */
object Geo {

    /** Haversine distance in meters. */
    fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        // Earth radius is taken as 6,371,000 m; atan2 of sqrt(a) and sqrt(1-a) gives the central
        // angle.
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial bearing 1→2 in degrees, 0-360 (0=North, clockwise). */
    fun bearingDeg(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dL = Math.toRadians(lng2 - lng1)
        val y = sin(dL) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dL)
        // atan2 yields -180..180; adding 360 and taking the remainder maps, for example, -90 to
        // 270 (West).
        return ((Math.toDegrees(atan2(y, x)) + 360) % 360).toFloat()
    }

    /** Smallest unsigned difference between angles a and b, in [0,180]. */
    fun angleDiff(a: Float, b: Float): Float {
        // Double modulo handles negative differences: a=10, b=350 gives -340, then 20, which is
        // already at most 180.
        val d = (((a - b) % 360) + 360) % 360
        return if (d > 180) 360 - d else d
    }

    // 8 compass wedges, 45° each; index 0 = N, clockwise.
    private val EN = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    private val AR = listOf(
        "شمال", "شمال شرق", "شرق", "جنوب شرق",
        "جنوب", "جنوب غرب", "غرب", "شمال غرب",
    )
    private val ARROW = listOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")

    /**
     * Rounding centers each 45° wedge on its direction, so 350° gives 7.78, rounds to 8, and wraps
     * by %8 to index 0 (N); any input angle, negative or above 360, is normalized first.
     */
    private fun octant(deg: Float): Int =
        (((deg % 360) + 360) % 360 / 45).roundToInt() % 8

    fun compassEn(deg: Float): String = EN[octant(deg)]
    fun compassAr(deg: Float): String = AR[octant(deg)]
    fun arrow(deg: Float): String = ARROW[octant(deg)]

    /** Human distance phrase in Arabic ("بعد 250 متر" / "بعد 1.2 كيلو") —
     *  rounded for natural speech. */
    fun sayDistance(m: Double): String = when {
        m < 50 -> "قدامك على طول"
        // Rounds to the nearest 50 m: 237 m gives 4.74, rounds to 5, so 250.
        m < 1000 -> "بعد ${(m / 50).roundToInt() * 50} متر"
        else -> "بعد ${String.format(java.util.Locale.US, "%.1f", m / 1000)} كيلو"
    }

    /** Google Maps pin link. */
    fun mapsLink(lat: Double, lng: Double): String =
        "https://maps.google.com/?q=" +
            String.format(java.util.Locale.US, "%.6f", lat) + "," +
            String.format(java.util.Locale.US, "%.6f", lng)
}
