/*
 * Saved trip record holding its start time, kilometres and moving seconds.
 */
package com.elrevia.oscardrive.logic

data class TripRec(
    val startMs: Long,
    val distanceKm: Double,
    val movingS: Long,
)
