/*
 * Drives CITY_DRIVE and waits for the trip to close. It then checks the score message on screen
 * and the stored trip's score and distance.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripJobTest {
    @Test fun aTripEndsWithItsScore() {
        val (host, out) = host()
        host.drive(*CITY_DRIVE)
        assertTrue(Db.get(app).trips().isEmpty())
        host.command("wait 180")                                       // three minutes standing still end it
        host.command("screen")
        assertTrue(out.toString(), "screen: 🎯 درجة الرحلة 100/100 (ممتازة). رحلة هادية — كمّل كده" in out)
        val trip = Db.get(app).trips().single()
        assertEquals(100, trip.score)
        // distanceM is divided by 1000 to compare with 0.37 km, allowing 20 m either way.
        assertEquals(0.37, trip.distanceM / 1000, 0.02)
        host.close()
    }
}
