/*
 * Records two trips, the second starting at latitude 30.06 with fifteen samples at 120. It checks
 * that the trips tab lists both with scores under a single month heading and shows a speeding row
 * for the 90 limit. It then clears the speeding log.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripListJobTest {
    @Test fun twoDrivesAreListedWithScoresInOneMonthAndTheSpeedingLogClears() {
        val (host, out) = host()
        host.drive(*CITY_DRIVE)
        host.command("wait 185")
        host.drive(*IntArray(15) { 120 }, *CITY_DRIVE, lat = 30.06)
        host.command("wait 185")
        host.command("tap الرحلات"); out.clear(); host.command("screen")
        assertEquals(out.toString(), 2, out.count { it.contains(" · أقصى ") && it.contains("🎯") })
        // The month heading is a year-month followed by a trip count of 2.
        assertEquals(out.toString(), 1, out.count { Regex("screen: \\d{4}-\\d\\d: 2 رحلة").containsMatchIn(it) })
        assertTrue(out.toString(), out.any { it.contains(" فى حد 90 · ") })
        host.command("tap امسح المخالفات"); out.clear(); host.command("screen")
        // After clearing, the empty-list line replaces the speeding rows.
        assertTrue(out.toString(), "screen: مفيش مخالفات" in out)
        host.close()
    }
}
