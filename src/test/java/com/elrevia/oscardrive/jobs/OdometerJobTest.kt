package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OdometerJobTest {
    @Test fun tripKilometresAddToTheOdometer() {
        val (host, _) = host()
        val prefs = Prefs(app)
        prefs.odoKm = 45_230.0
        host.drive(*CITY_DRIVE)
        host.command("wait 185")
        assertEquals(45_230.37, prefs.odoKm, 0.02)
        assertEquals(0.37, prefs.odo.gpsTotalKm, 0.02)
        host.close()
    }
}
