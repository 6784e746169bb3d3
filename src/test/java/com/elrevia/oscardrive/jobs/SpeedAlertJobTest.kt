/*
 * Drives 34 samples at 120 under a limit of 90 and checks the spoken warnings and the single
 * speeding log entry. It then clears the log.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedAlertJobTest {
    @Test fun speedingIsSpokenRepeatedAndLogged() {
        val (host, out) = host()
        host.drive(80, *IntArray(34) { 120 }, 60, 30, 0)
        host.command("wait 10")
        assertEquals(out.toString(), "say: انتبه. السرعة 100. الحد 90", out.first { it.startsWith("say: انتبه") })
        // The follow-up warning at 120 is expected exactly once over the whole stretch.
        assertEquals(out.toString(), 1, out.count { it == "say: هدّى السرعة. 120" })
        val log = Db.get(app).speeding()
        assertEquals(1, log.size)
        assertEquals(120f, log[0].maxKmh, 0.5f)
        assertEquals(90, log[0].limitKmh)
        // 34 seconds matches the 34 samples at 120.
        assertEquals(34, log[0].durationS)
        Db.get(app).clearSpeeding()
        assertTrue(Db.get(app).speeding().isEmpty())
        host.close()
    }
}
