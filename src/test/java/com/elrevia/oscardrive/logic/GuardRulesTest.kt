/*
 * Unit-tests SecurityLogic directly with hand-made times in milliseconds. It covers the events
 * raised by boot, fixes, PIN results, ticks and arming changes. Each call returns the events it
 * raises, and kinds reduces them to their Kind for comparison.
 */
package com.elrevia.oscardrive.logic

import com.elrevia.oscardrive.logic.SecurityLogic.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuardRulesTest {
    private fun kinds(evs: List<SecurityLogic.Event>) = evs.map { it.kind }

    @Test fun armedCarThatMovesWithoutAPinRaisesOneAlarm() {
        val s = SecurityLogic()
        // Booting armed raises only BOOT and leaves the logic armed.
        assertEquals(listOf(Kind.BOOT), kinds(s.onBoot(0, armed = true)))
        assertTrue(s.armed)
        assertTrue(s.onFix(1_000, 30.0, 31.0, 0f, 5f).isEmpty())
        // With the fifth argument at 500 the fix is ignored, while every other fix here uses 5.
        assertTrue(s.onFix(2_000, 30.0, 31.0, 30f, 500f).isEmpty())     // too coarse to judge
        assertTrue(s.onFix(3_000, 30.0003, 31.0, 2f, 5f).isEmpty())     // 33 m of drift
        // The latitude of the alarming fix is carried on the event.
        val alarm = s.onFix(4_000, 30.002, 31.0, 3f, 5f)                // 222 m away
        assertEquals(listOf(Kind.ARMED_MOVE), kinds(alarm))
        assertEquals(30.002, alarm.single().lat!!, 0.0)
        // After the alarm, further movement raises nothing more.
        assertTrue(s.onFix(5_000, 30.003, 31.0, 40f, 5f).isEmpty())
    }

    @Test fun pinAuthorizesTheSessionAndAMissingPinIsToldOnce() {
        val s = SecurityLogic()
        s.onBoot(0, armed = true)
        assertEquals(listOf(Kind.PIN_FAIL), kinds(s.onPin(false)))
        assertTrue(s.tick(59_999).isEmpty())
        // NO_PIN fires exactly 60000 ms after a boot at 0 without a good PIN, and only once.
        assertEquals(listOf(Kind.NO_PIN), kinds(s.tick(60_000)))
        assertTrue(s.tick(70_000).isEmpty())
        assertEquals(listOf(Kind.PIN_OK), kinds(s.onPin(true)))
        // After PIN_OK, a fix whose fourth argument is 50 raises nothing, yet the same fix after a
        // new boot raises ARMED_MOVE with no earlier position to compare.
        assertTrue(s.onFix(80_000, 30.0, 31.0, 50f, 5f).isEmpty())
        s.onBoot(100_000, armed = true)                                 // a new session asks again
        assertEquals(listOf(Kind.ARMED_MOVE), kinds(s.onFix(101_000, 30.0, 31.0, 50f, 5f)))
    }

    @Test fun armingFromTheCarIsToldAndFromTheServerIsNot() {
        val s = SecurityLogic()
        s.onBoot(0, armed = false)
        assertTrue(s.onFix(1_000, 30.0, 31.0, 60f, 5f).isEmpty())      // disarmed: moving is fine
        // While disarmed, no NO_PIN comes even long after boot.
        assertTrue(s.tick(100_000).isEmpty())
        assertEquals(listOf(Kind.ARMED), kinds(s.setArmed(true, tellCar = true)))
        // tellCar false still changes the state but raises no event.
        assertTrue(s.setArmed(false, tellCar = false).isEmpty())
        assertFalse(s.armed)
        // Disarming again with tellCar true raises DISARMED even though the state is already
        // disarmed.
        assertEquals(listOf(Kind.DISARMED), kinds(s.setArmed(false, tellCar = true)))
    }
}
