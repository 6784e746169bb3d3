/*
 * One stored trip with its driving score, as DrivingMonths groups them.
 */
package com.elrevia.oscardrive.logic

data class ScoredTrip(
    val startMs: Long,
    val km: Double,
    val score: Int,
    val brakes: Int,
    val accels: Int,
    val speedingN: Int,
)
