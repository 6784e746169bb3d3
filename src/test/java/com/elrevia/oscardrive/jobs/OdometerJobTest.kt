/*
 * Calibrates the odometer from the car tab. It checks that a non-numeric entry is refused and that
 * GPS distance from a trip is then added on top of the dashboard reading, both in Prefs and on
 * screen.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OdometerJobTest {
    @Test fun theCarTabCalibratesAndTripKilometresAddToIt() {
        val (host, out) = host()
        val prefs = Prefs(app)
        host.command("tap العربية")
        host.command("type العداد من التابلوه = أربعين")
        host.command("tap سجّل العداد")
        // A reading written in words rather than digits is rejected and leaves the odometer unset.
        assertTrue(out.toString(), "toast: اكتب العداد بالأرقام — ماتغيّرش حاجة" in out)
        assertFalse(prefs.odo.isSet)
        host.command("type العداد من التابلوه = 42000")
        host.command("tap سجّل العداد")
        host.drive(*IntArray(60) { 60 }, *CITY_DRIVE)
        host.command("wait 185")
        // The expected 1.37 km is CITY_DRIVE's 0.37 km, as TripJobTest expects, plus 1 km from
        // sixty 60 km/h samples taken a second apart. The 0.03 tolerance absorbs rounding.
        assertEquals(42_001.37, prefs.odoKm, 0.03)
        assertEquals(1.37, prefs.odo.gpsTotalKm, 0.03)
        host.command("tap العربية"); out.clear(); host.command("screen")
        // The screen shows whole kilometres, with the dashboard figure in brackets.
        assertTrue(out.toString(), out.any { it.startsWith("screen: 42٬001 كم (42٬000 من التابلوه") })
        host.close()
    }
}
