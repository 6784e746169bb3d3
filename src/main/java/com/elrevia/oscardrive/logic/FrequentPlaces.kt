/*
 * Keeps visits from the last 28 days and clusters them greedily in time order. Each surviving
 * cluster must reach the weekly minimum and lie beyond NEAR_SAVED_M of every saved and dismissed
 * point. Results are ranked by visit count, then by recency, and capped at limit. Every step
 * measures from the caller's now and reads hours in the given time zone.
 */
package com.elrevia.oscardrive.logic

import java.util.Calendar
import java.util.TimeZone

/**
 * Frequent-places detector — pure Kotlin, no Android.
 *
 * Clusters recent visits by position and reports places visited densely
 * enough within some 7-day span that are not near a saved or dismissed place.
 */
object FrequentPlaces {

    /** Cluster radius. Parking inside this is one place on the map. */
    const val RADIUS_M = 150.0

    /** Minimum visits within any single 7-day span. */
    const val MIN_PER_WEEK = 3

    /**
     * Visits older than this many days before now are ignored.
     */
    const val WINDOW_DAYS = 28

    /** Within this of a saved or dismissed place, a cluster is not suggested. */
    const val NEAR_SAVED_M = 200.0

    /**
     * Spans are half-open, so a visit exactly seven days after the anchor falls outside the span.
     */
    private const val WEEK_MS = 7L * 24 * 3600 * 1000

    /** @param saved zones already named — a cluster near one is not suggested. */
    fun find(visits: List<Visit>, saved: List<Pair<Double, Double>>,
             dismissed: List<Pair<Double, Double>>,
             now: Long, tz: TimeZone = TimeZone.getTimeZone("Africa/Cairo"),
             limit: Int = 5): List<FrequentPlace> {

        // The age must be non-negative, so visits stamped after now are dropped. Sorting fixes the
        // order in which visits join clusters.
        val recent = visits.filter { now - it.timeMs in 0..(WINDOW_DAYS * 86400000L) }
            .sortedBy { it.timeMs }

        // Greedy clustering: each visit joins the cluster with the nearest
        // centre if it lies within the radius, else starts a new one.
        val clusters = mutableListOf<MutableList<Visit>>()
        for (v in recent) {
            val home = clusters.minByOrNull {
                val (clat, clng) = centre(it)
                Geo.distanceM(clat, clng, v.lat, v.lng)
            }
            // Distance is recomputed for the nearest cluster only. A visit beyond the radius of
            // the nearest centre starts a new cluster.
            if (home != null && run {
                    val (clat, clng) = centre(home)
                    Geo.distanceM(clat, clng, v.lat, v.lng)
                } <= RADIUS_M) home.add(v)
            else clusters.add(mutableListOf(v))
        }

        val out = clusters.mapNotNull { c ->
            val (clat, clng) = centre(c)

            // The densest 7-day span this place ever reached — scanned from
            // each visit forward, so every span starts at an actual visit.
            val bestWeek = c.maxOf { anchor ->
                c.count { it.timeMs >= anchor.timeMs && it.timeMs < anchor.timeMs + WEEK_MS }
            }
            // Visits on days 1, 3 and 6 give a bestWeek of 3 and pass. Visits on days 1, 5 and 9
            // give 2 and are dropped.
            if (bestWeek < MIN_PER_WEEK) return@mapNotNull null

            // Skip clusters near a place already saved or dismissed.
            val taken = saved + dismissed
            if (taken.any { (lat, lng) -> Geo.distanceM(lat, lng, clat, clng) <= NEAR_SAVED_M }) return@mapNotNull null

            // Clusters always hold at least one visit, so a most common hour exists.
            val usualHour = c.map {
                Calendar.getInstance(tz).apply { timeInMillis = it.timeMs }.get(Calendar.HOUR_OF_DAY)
            }.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key

            FrequentPlace(clat, clng, c.size, bestWeek, c.maxOf { it.timeMs }, usualHour)
        }

        // Equal visit counts go to the more recently visited place.
        return out.sortedWith(compareByDescending<FrequentPlace> { it.visits }
            .thenByDescending { it.lastMs }).take(limit)
    }

    /**
     * This is the plain mean of the members' coordinates, recomputed on every call, so a centre
     * moves as visits join.
     */
    private fun centre(c: List<Visit>) = c.sumOf { it.lat } / c.size to c.sumOf { it.lng } / c.size

    /** Arabic name of the part of day for hour [h]. */
    fun partOfDay(h: Int): String = when (h) {
        in 5..11 -> "الصبح"
        in 12..15 -> "الضهر"
        in 16..18 -> "العصر"
        else -> "بالليل"
    }
}
