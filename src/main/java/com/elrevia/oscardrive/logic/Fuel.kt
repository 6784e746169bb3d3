/*
 * Computes fuel consumption and cost per km over the window between the last two full-tank fills.
 * Both methods sort by odometer, find the full fills by index, and sum every fill after the
 * second-to-last full up to and including the last full.
 */
package com.elrevia.oscardrive.logic

/** Fuel economy between full-tank (Fill-up) refuels.
 *  consumption L/100km = Σ liters of all fills after the second-to-last
 *  full fill up to and including the last full fill ÷ distance(odo) × 100. */
object Fuel {
    /** Needs at least two full fills. Returns lastFull.odo - prevFull.odo
     *  distance covered and the fuel consumed in between (all fills after
     *  prevFull up to and including lastFull). */
    fun consumption(fills: List<Fill>): Double? {
        val sorted = fills.sortedBy { it.odoKm }
        // withIndex keeps each full's position in sorted, so the window can be sliced from the
        // sorted list with partial fills included.
        val fulls = sorted.withIndex().filter { it.value.full }
        if (fulls.size < 2) return null
        val prevFull = fulls[fulls.size - 2]
        val lastFull = fulls.last()
        val km = lastFull.value.odoKm - prevFull.value.odoKm
        if (km <= 0) return null
        var liters = 0.0
        // The earlier full's own liters are left out. For example, fulls at 1000 and 1400 km, with
        // 10 L at 1200 and 20 L at 1400, give 30 L / 400 km × 100 = 7.5.
        for (i in sorted.subList(prevFull.index + 1, lastFull.index + 1)) liters += i.liters
        return liters / km * 100.0
    }

    /** Price per km over the same window. */
    fun costPerKm(fills: List<Fill>): Double? {
        val sorted = fills.sortedBy { it.odoKm }
        val fulls = sorted.withIndex().filter { it.value.full }
        if (fulls.size < 2) return null
        val prevFull = fulls[fulls.size - 2]
        val lastFull = fulls.last()
        val km = lastFull.value.odoKm - prevFull.value.odoKm
        if (km <= 0) return null
        var price = 0.0
        for (i in sorted.subList(prevFull.index + 1, lastFull.index + 1)) price += i.price
        // There is no ×100 here, so the result is price per single km.
        return price / km
    }
}
