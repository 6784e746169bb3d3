package com.elrevia.oscardrive.logic

/** A companion's position fix: coordinates, accuracy, optional speed and heading, and age. */
data class CompanionFix(
    val id: Long,
    val label: String,
    val lat: Double,
    val lng: Double,
    val accM: Float,
    val speedMs: Float?,
    val headingDeg: Float?,
    val ageMs: Long,
)
