/*
 * Picks the reminders that should fire: time ones whose dueMs is at or before now, and place ones
 * within ARRIVE_M meters by Geo.distanceM.
 */
package com.elrevia.oscardrive.logic

/**
 * Which reminders fire: a TIME one when its moment passes, a PLACE one when
 * we arrive within [ARRIVE_M] meters. Pure + JVM-testable.
 */
object Reminders {
    const val ARRIVE_M = 250.0   // "close to the place"

    fun dueByTime(list: List<Reminder>, nowMs: Long): List<Reminder> =
        list.filter { !it.done && it.dueMs != null && it.dueMs <= nowMs }

    /**
     * Done reminders never fire, and a reminder with both a time and a place can appear in both
     * lists.
     */
    fun dueByPlace(list: List<Reminder>, lat: Double, lng: Double): List<Reminder> =
        list.filter {
            !it.done && it.lat != null && it.lng != null &&
            Geo.distanceM(lat, lng, it.lat, it.lng) <= ARRIVE_M
        }
}
