/*
 * Drives SpeedLogic directly with fixes at chosen times, then checks its smoothed speed, its
 * staleness and the events it returns. The test class keeps one instance, so each test runs
 * against state built up by its own earlier calls. The helper turns seconds and km/h into the
 * milliseconds and metres per second that Fix takes. It fixes the position at 30.0, 31.0 and the
 * limit at 90, so each case only varies time, speed and accuracy.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.SpeedLogic.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeedLogicTest {
    private val logic = SpeedLogic()
    /**
     * A null kmh stays null, so that fix carries no GPS speed and must be measured from distance.
     * Every call passes limitKmh = 90.
     */
    private fun fix(t: Long, kmh: Float?, lat: Double = 30.0, acc: Float? = 5f, speedAcc: Float? = null) =
        logic.onFix(SpeedLogic.Fix(t * 1000, kmh?.div(3.6f), lat, 31.0, acc, speedAcc), limitKmh = 90)

    @Test fun smoothsReadingsAndDropsUnsureOnes() {
        assertNull(logic.speedKmh)
        fix(0, 60f)
        assertEquals(60f, logic.speedKmh!!, 0.01f)
        fix(1, 100f)
        // The second reading is averaged half and half with the first: (60 + 100) / 2 = 80.
        assertEquals(80f, logic.speedKmh!!, 0.01f)
        fix(2, 200f, acc = 100f, speedAcc = 10f)    // unsure GPS speed, and too coarse to measure from
        assertEquals(80f, logic.speedKmh!!, 0.01f)
        // no GPS speed: the distance from the last accurate fix (0.001° of latitude ≈ 111 m in 2 s)
        fix(3, null, lat = 30.001)
        // About 111.2 m in the 2 s since the fix at t = 1 is 55.6 m/s, or 200.1 km/h. Averaged
        // with 80, that is about 140.
        assertEquals((80 + 200.1) / 2, logic.speedKmh!!.toDouble(), 0.5)
    }

    @Test fun staleFixesClearTheSpeed() {
        fix(0, 50f)
        // Speed still counts at exactly 5 s after the last fix and is cleared 1 ms later, at
        // 5_001.
        assertTrue(logic.onTick(5_000).isEmpty())
        assertEquals(50f, logic.speedKmh!!, 0.01f)
        logic.onTick(5_001)
        assertNull(logic.speedKmh)
        fix(20, 30f)                          // a fresh start is not smoothed against the old speed
        assertEquals(30f, logic.speedKmh!!, 0.01f)
    }

    @Test fun alertsFirstThenRepeatsAndEndsTheViolation() {
        assertTrue(fix(0, 80f).isEmpty())
        // Smoothing 80 and 160 gives 120, which is over 90, so the first alert comes at once with
        // the flag true.
        assertEquals(listOf(Event.Alert(true, 120, 90)), fix(1, 160f))
        assertTrue(logic.inViolation)
        // Fixes 3 to 27 s after the first alert stay silent, and smoothing settles on 125.
        for (t in 4L..28L step 4) assertTrue(fix(t, 125f).isEmpty())
        // The repeat comes 30 s after the first alert, with the flag false.
        assertEquals(listOf(Event.Alert(false, 125, 90)), fix(31, 125f))
        assertTrue(fix(33, 100f).isEmpty())                         // smoothed 112.5: still over
        assertTrue(fix(34, 40f).single() is Event.ViolationEnded)   // smoothed 76.25: under again
        assertFalse(logic.inViolation)
    }

    @Test fun violationEndCarriesTheEpisode() {
        fix(0, 100f, lat = 30.5)
        fix(4, 140f)
        val ended = fix(6, 0f).single() as Event.ViolationEnded
        // Expected values: start at 0 ms, end at 6_000 ms (the under-limit fix), 120 as the
        // highest smoothed speed, limit 90, 6 s, and the latitude and longitude of the fix that
        // began the episode.
        assertEquals(SpeedLogic.Violation(0, 6_000, 120f, 90, 6, 30.5, 31.0), ended.v)
    }

    @Test fun goingStaleOrShuttingDownEndsAtTheLastFix() {
        fix(0, 120f)
        fix(3, 120f)
        // A tick far past staleness closes the open episode. It uses the last fix's time, 3_000
        // ms, and not the tick's time.
        val flushed = logic.onTick(Long.MAX_VALUE / 2).single() as Event.ViolationEnded
        assertEquals(3_000, flushed.v.endedAtMs)
        assertEquals(3, flushed.v.durationS)
        assertFalse(logic.inViolation)
        // A second stale tick finds nothing open and returns no event.
        assertTrue(logic.onTick(Long.MAX_VALUE / 2).isEmpty())
    }
}
