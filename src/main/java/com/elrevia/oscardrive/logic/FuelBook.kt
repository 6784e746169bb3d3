/*
 * Derives fuel-book figures from fill records: last-window consumption and cost per km, the
 * average over all full fills, an estimate of fuel left now, and a trip plan. window feeds
 * consumption and costPerKm. remaining calls consumption and falls back to a supplied rate. Its
 * rateUsed and rateIsEstimate are the kind of inputs trip takes.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.roundToInt

/** Fuel book: average/last consumption between full-tank refuels,
 *  fuel left in the tank and trip-to-fuel planning. */
object FuelBook {
    /**
     * Result of trip; text joins the same figures into one message separated by " · ".
     */
    data class TripPlan(
        val km: Double,
        /** Estimated fuel that trip needs. */
        val liters: Double,
        /** EGP, null if the current price is unknown. */
        val cost: Double?,
        /** Current tank level estimate, if known. */
        val remaining: Double?,
        val refuel: Boolean,
        val text: String
    )

    /** Needs two full fills spanning some movement. */
    private fun window(fills: List<FillRec>): Pair<List<FillRec>, Int>? {
        /**
         * Returns the fills after the second-to-last full up to the last full, with the distance
         * between them truncated to whole km. It returns null with fewer than two fulls or no
         * forward distance.
         */
        val sorted = fills.sortedBy { it.odoKm }
        val fulls = sorted.withIndex().filter { it.value.full }
        if (fulls.size < 2) return null
        val prevFull = fulls[fulls.size - 2]
        val lastFull = fulls.last()
        val km = (lastFull.value.odoKm - prevFull.value.odoKm).toInt()
        if (km <= 0) return null
        return sorted.subList(prevFull.index + 1, lastFull.index + 1) to km
    }

    /** L/100km over the last full→full window. */
    fun consumption(fills: List<FillRec>): Double? {
        val w = window(fills) ?: return null
        // For example, 30 L over a 400 km window gives 7.5 L/100km.
        return w.first.sumOf { it.liters } / w.second * 100
    }

    /** EGP per km over the same window. */
    fun costPerKm(fills: List<FillRec>): Double? {
        val w = window(fills) ?: return null
        return w.first.sumOf { it.paid } / w.second
    }

    /** Average L/100km from the first to the last full fill, as opposed
     *  to the last-window [consumption]. */
    fun averageConsumption(fills: List<FillRec>): Double? {
        val sorted = fills.sortedBy { it.odoKm }
        val fulls = sorted.withIndex().filter { it.value.full }
        if (fulls.size < 2) return null
        // The span runs from the first to the last full. The first full's own liters are skipped
        // because they cover driving before the span.
        val km = (fulls.last().value.odoKm - fulls.first().value.odoKm).toInt()
        if (km <= 0) return null
        val litres = sorted.subList(fulls.first().index + 1, fulls.last().index + 1)
            .sumOf { it.liters }
        return litres / km * 100
    }

    data class Remaining(
        val liters: Double,
        val basis: String,
        /** Consumption the estimate was based on (last full→full window
         *  if it exists, else the provisional rate). */
        val rateUsed: Double,
        val rateIsEstimate: Boolean
    )

    /**
     * Estimated tank level NOW.
     * liters = tankL + liters of non-full fills after the last full fill
     *          − (odoNow − odo_lastFull) × consumption, clamped to [0, tankL].
     * [provisionalRate] is used until a full→full window exists.
     * Returns null when no tank size is set, no full fill exists or the
     * current odo is below the last full fill.
     */
    fun remaining(
        fills: List<FillRec>,
        odoNowKm: Double,
        tankL: Double,
        provisionalRate: Double
    ): Remaining? {
        val sorted = fills.sortedBy { it.odoKm }
        val lastFull = sorted.lastOrNull { it.full } ?: return null
        /**
         * Tank size must be positive, and the odometer must not be behind the last full.
         */
        if (tankL <= 0 || odoNowKm < lastFull.odoKm) return null
        /**
         * The rate falls back to provisionalRate until two full fills span some distance.
         */
        val rate = consumption(fills) ?: provisionalRate
        /**
         * Only partial fills after the last full add fuel, because the last full counts as a full
         * tank.
         */
        val topUps = sorted.filter { !it.full && it.odoKm > lastFull.odoKm }
            .sumOf { it.liters }
        val driven = odoNowKm - lastFull.odoKm
        /**
         * For example, a 50 L tank after 200 km at 7.5 L/100km gives 50 − 15 = 35 L. The clamp
         * stops top-ups from exceeding the tank and long drives from going negative.
         */
        val liters = (tankL + topUps - driven * rate / 100).coerceIn(0.0, tankL)
        val odoS = Odometer.fmtKm(lastFull.odoKm.toDouble())
        val ridAS = Odometer.fmtKm(odoNowKm - lastFull.odoKm)
        val rateS = String.format("%.1f", rate)
        /**
         * An empty suffix, and rateIsEstimate false, both mean a real full→full window was used.
         */
        val estSuffix =
            if (consumption(fills) == null) " (تقديرى — لسه مفيش تفويلتين لآخرها)" else ""
        val basis = "آخر تفويلة لآخرها على عدّاد $odoS · مشيت $ridAS كم · " +
            "استهلاك $rateS لتر/١٠٠ كم$estSuffix"
        return Remaining(liters, basis, rate, consumption(fills) == null)
    }

    /** Fuel and cost for a trip of [km] at [rate] L/100km; suggests refuelling
     *  when the trip would dip into the [reserveL] reserve. */
    fun trip(
        km: Double,
        rate: Double,
        rateIsEstimate: Boolean,
        perLiter: Double?,
        remaining: Double?,
        reserveL: Double = 5.0,
        odoUsed: Double? = null
    ): TripPlan {
        val liters = km * rate / 100
        val cost = perLiter?.times(liters)
        // For example, 300 km at 7.5 needs 22.5 L. With 25 L remaining and a 5 L reserve, 22.5 >
        // 20, so refuel is true. An unknown remaining never suggests refuelling.
        val refuel = remaining != null && liters > remaining - reserveL
        val parts = mutableListOf(
            "المشوار حوالى ${km.roundToInt()} كم \u21d0 محتاج ~${"%.0f".format(liters)} لتر " +
                "(على ${"%.1f".format(rate)} لتر/١٠٠ كم" +
                (if (rateIsEstimate) " — تقديرى" else " من تفويلاتك") + ")"
        )
        // Optional parts are appended in a fixed order, each only when its input is known.
        if (cost != null) parts += "\u2248 ${cost.roundToInt()} جنيه"
        if (remaining != null) parts += "الفاضل ~${"%.0f".format(remaining)} لتر (تقدير)"
        if (refuel) parts += "\u26fd فوّل قبل ما تمشى"
        if (odoUsed != null) parts += "بحسب على عدّاد ${Odometer.fmtKm(odoUsed)}"
        return TripPlan(km, liters, cost, remaining, refuel, parts.joinToString(" · "))
    }

    /**
     * Converts a money amount into liters at the given price. A non-positive price yields 0
     * instead of dividing.
     */
    fun litersFor(amount: Double, perLiter: Double): Double =
        if (perLiter > 0) amount / perLiter else 0.0
}
