/*
 * A score for a trip, with a label and a tip.
 */
package com.elrevia.oscardrive.logic

data class TripGrade(
    val score: Int,
    val label: String,
    val tip: String,
)
