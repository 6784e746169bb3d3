package com.elrevia.oscardrive.logic

/**
 * Where the car was last parked: a coordinate, a time, the accuracy reading,
 * an odometer reading and an optional note.
 */
data class ParkSpot(
    val lat: Double,
    val lng: Double,
    val timeMs: Long,
    val accuracyM: Float?,
    val odoKm: Int?,
    /** Optional user-picked note. */
    val note: String = ""
)
