/*
 * Turns free-form coordinate text into a checked latitude/longitude pair. Both inputs are first
 * normalized to ASCII digits and separators, then read either as two separate values or split from
 * a single string, and finally range-checked.
 */
package com.elrevia.oscardrive.logic

/**
 * Parse a coordinate from pasted text. Handles two forms:
 *  - `lat, lng` (or `lat lng`) in one field
 *  - `lat` and `lng` in two separate boxes
 * Arabic-Indic digits, the Arabic decimal separator and the Arabic comma are
 * normalized first.
 */
object Coords {

    /**
     * @param first the latitude box, OR a single string like "30.0444, 31.2357"
     * @param second the longitude box (blank when [first] already holds both)
     * Returns (lat, lng) or null when it can't confidently find a valid pair.
     */
    fun parse(first: String, second: String): Pair<Double, Double>? {
        val aN = norm(first)
        val bN = norm(second)

        // 1) Both boxes filled — "lat" and "lng" separately.
        if (bN.isNotEmpty()) return toPair(aN, bN)

        // 2) One box: a "lat, lng" / "lat lng" pair.
        if (aN.contains(",") || aN.contains(" ")) {
            // Splitting on both separators leaves an empty piece for "30.0444, 31.2357" (a comma
            // followed by a space); dropping empty pieces leaves exactly two numbers, while three
            // or more tokens give null.
            val nums = aN.split(',', ' ')
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (nums.size == 2) return toPair(nums[0], nums[1])
        }
        return null
    }

    private fun norm(s: String): String = buildString {
        // Each Arabic-Indic digit is shifted by its offset from U+0660 onto '0', so U+0663 becomes
        // '3'.
        for (c in s) append(
            when (c) {
                in '\u0660'..'\u0669' -> (c - '\u0660' + '0'.code).toChar() // Arabic-Indic digits
                '\u066B' -> '.'   // Arabic decimal separator
                '\u060C' -> ','   // Arabic comma
                else -> c
            },
        )
    }.trim()

    private fun toPair(latS: String, lngS: String): Pair<Double, Double>? {
        val lat = latS.toDoubleOrNull() ?: return null
        val lng = lngS.toDoubleOrNull() ?: return null
        // Out-of-range values and the exact pair 0,0 are rejected, so "0, 0" and "91, 10" both
        // return null.
        return if (lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)) {
            lat to lng
        } else null
    }
}
