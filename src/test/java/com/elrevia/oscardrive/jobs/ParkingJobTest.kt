/*
 * Checks that ending a trip records exactly one parking spot where the drive stopped, and that the
 * screen reports it.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingJobTest {
    @Test fun theCarIsParkedWhereTheTripEnded() {
        val (host, out) = host()
        // drive returns the latitude where the drive ended, which is compared later with the
        // stored spot.
        val end = host.drive(*CITY_DRIVE)
        assertTrue(Db.get(app).parkings().isEmpty())
        // No spot exists until standing still closes the trip, and 185 s goes past that point.
        host.command("wait 185")
        val spot = Db.get(app).parkings().single()
        assertEquals(end, spot.lat, 0.0002)
        // The exact longitude match shows that the drive changes latitude only.
        assertEquals(TAHRIR_LNG, spot.lng, 0.0)
        host.command("screen")
        assertTrue(out.toString(), "screen: 🅿️ آخر مكان معروف للعربية — اتسجّل دلوقتى" in out)
        host.close()
    }
}
