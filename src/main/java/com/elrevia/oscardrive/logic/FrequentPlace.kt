package com.elrevia.oscardrive.logic

/** A recurring parking spot found by [FrequentPlaces]. */
data class FrequentPlace(
    val lat: Double, val lng: Double,
    val visits: Int,          // total in the window
    val bestWeek: Int,        // densest ANY single 7-day span reached
    val lastMs: Long,         // most recent visit
    val usualHour: Int        // most common hour of day for visits
)
