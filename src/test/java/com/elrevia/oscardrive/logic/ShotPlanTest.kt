/*
 * Feeds ShotPlan objects distances with millisecond times and checks which calls return true and
 * that each plan ends done: one passing by fires twice and ends as the distance grows, one seen
 * only at 70 ends by 60 001 ms, and one held at 10 fires three times in six calls 3 s apart.
 */
package com.elrevia.oscardrive.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShotPlanTest {
    @Test fun shotPlanShootsSpacedAndAlwaysEnds() {
        val passed = ShotPlan(7, 0)
        assertFalse(passed.onDistance(120.0, 1_000))                   // still far
        assertTrue(passed.onDistance(55.0, 3_000))
        assertFalse(passed.onDistance(40.0, 4_000))                    // too soon after the last
        assertTrue(passed.onDistance(20.0, 6_000))
        assertFalse(passed.onDistance(36.0, 8_000))                    // moving away: passed
        assertTrue(passed.done)

        val stuck = ShotPlan(8, 0)
        assertFalse(stuck.onDistance(70.0, 1_000))
        assertFalse(stuck.onDistance(70.0, 60_001))                    // never came close: timed out
        assertTrue(stuck.done)

        val close = ShotPlan(9, 0)
        assertEquals(3, (0..5).count { close.onDistance(10.0, it * 3_000L) })
        assertTrue(close.done)
        assertTrue(ShotPlan.wants(HazardType.POTHOLE))
        assertFalse(ShotPlan.wants(HazardType.RADAR))
    }
}
