/*
 * Tests the monthly rollups with an injected month function: ym puts every time below 100 in one
 * month and the rest in the next. DrivingMonths groups scored trips, and Reports joins trips,
 * fills and maintenance. Both list the later month first.
 */
package com.elrevia.oscardrive.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MonthlyReportsTest {
    private val ym = { ms: Long -> if (ms < 100) "2026-06" else "2026-07" }

    @Test fun drivingMonthsWeighsScoresByDistance() {
        val months = DrivingMonths.monthly(listOf(
            ScoredTrip(1, km = 30.0, score = 90, brakes = 1, accels = 0, speedingN = 2),
            ScoredTrip(2, km = 10.0, score = 50, brakes = 2, accels = 1, speedingN = 0),
            ScoredTrip(3, km = 0.1, score = 100, brakes = 0, accels = 0, speedingN = 0),
            ScoredTrip(200, km = 5.0, score = 70, brakes = 0, accels = 3, speedingN = 1),
        ), ym)
        assertEquals(listOf("2026-07", "2026-06"), months.map { it.ym })
        // (90*30 + 50*10 + 100*0.5) / 40.5 = 80.2
        assertEquals(DrivingMonth("2026-06", 3, 80, 3, 1, 2, 100, 50), months[1])
        assertEquals(DrivingMonth("2026-07", 1, 70, 0, 3, 1, 70, 70), months[0])
    }

    @Test fun reportsJoinTripsFuelAndMaintenancePerMonth() {
        val r = Reports.monthly(
            trips = listOf(TripRec(1, 12.5, 1500), TripRec(2, 7.5, 900)),
            fills = listOf(FillRec(1, 1000, 30.0, 600.0, true, 150, Grade.G92), FillRec(2, 1400, 20.0, 400.0, false, 160)),
            maintDoneMs = listOf(5, 170, 180),
            ymOf = ym,
        )
        assertEquals(listOf("2026-07", "2026-06"), r.map { it.ym })
        val june = r[1]
        // Trips are grouped by their first value. Their 1500 and 900 sum to 2400, which is carried
        // as 40, and 12.5 + 7.5 gives 20.0. Only maintenance time 5 falls in this month.
        assertEquals(MonthReport("2026-06", 2, 20.0, 40, 0.0, 0.0, 0, emptyMap(), 1), june)
        // With kilometres driven but no fuel bought, costPerKm is null rather than zero.
        assertNull(june.costPerKm)
        val july = r[0]
        assertEquals(1000.0, july.fuelPaid, 0.0)
        // The fill with no grade is counted under "?", and 600 + 400 makes up the 1000 paid.
        assertEquals(mapOf("92" to 600.0, "?" to 400.0), july.byGrade)
        assertEquals(2, july.fills)
        assertEquals(2, july.maintDone)
    }
}
