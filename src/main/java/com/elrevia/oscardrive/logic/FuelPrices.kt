/*
 * Per-liter price lookup for a grade: at() takes the newest point starting at or before a time,
 * current() the newest overall, both null without a match.
 */
package com.elrevia.oscardrive.logic

/** Price lookup: the price in effect at the time of
 *  a fill is the NEWEST [PricePoint] for that grade with fromMs <= t
 *  (an older fill keeps its old price even after updates). */
object FuelPrices {

    fun at(points: List<PricePoint>, grade: Grade, timeMs: Long): Double? =
        points.filter { it.grade == grade && it.fromMs <= timeMs }
            .maxByOrNull { it.fromMs }?.perLiter

    fun current(points: List<PricePoint>, grade: Grade): Double? =
        points.filter { it.grade == grade }
            .maxByOrNull { it.fromMs }?.perLiter
}
