/*
 * Records one spot by hand and one from a trip's end, and checks that both rows appear on the
 * parking tab. It also checks that asking where the car is opens the map with a parking marker.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParkingTabJobTest {
    @Test fun parkedHereAndTheTripEndSpotAreListedAndWhereIsMyCarOpensTheMap() {
        val (host, out) = host()
        host.command("gps 30.0500 $TAHRIR_LNG 0")
        host.command("tap الركنة")
        host.command("tap ركنت هنا")
        host.drive(*CITY_DRIVE)
        host.command("wait 185")
        assertEquals(2, Db.get(app).parkings().size)
        host.command("tap الركنة"); out.clear(); host.command("screen")
        assertEquals(out.toString(), 2, out.count { it.startsWith("screen: 🅿️ ") && it.contains("—") })
        host.command("tap العربية فين"); out.clear(); host.command("screen")
        // The marker's 30.0477 is not the 30.0500 set by hand, so the map shows the trip-end spot,
        // the later of the two.
        assertTrue(out.toString(), out.any { it.startsWith("screen: 📍 🅿️ العربية @ 30.0477") })
        host.close()
    }
}
