/*
 * Counts of hard braking, hard acceleration and speeding over a trip's distance.
 */
package com.elrevia.oscardrive.logic

data class TripBehavior(
    val km: Double,
    val brakes: Int,       // frenadas bruscas
    val accels: Int,       // aceleradas bruscas
    val speedingN: Int,
    val speedingS: Int,
)
