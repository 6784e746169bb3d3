/*
 * Holds one month's aggregated trip statistics, keyed by the ym string.
 */
package com.elrevia.oscardrive.logic

data class DrivingMonth(
    val ym: String,
    val trips: Int,
    val avgScore: Int,
    val brakes: Int,
    val accels: Int,
    val speedingN: Int,
    val best: Int,
    val worst: Int,
)
