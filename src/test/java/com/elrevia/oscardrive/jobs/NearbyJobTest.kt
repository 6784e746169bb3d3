/*
 * Walks the nearby-places search through its gates. The search is off at first and refused, then
 * it is enabled in settings. It then answers with the nearest station and a distance-sorted list.
 * After that the test calls the named place and hits the monthly cap, which is set directly
 * through Prefs.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NearbyJobTest {
    @Test fun theNearestStationIsNamedTheListIsSortedThePlaceIsCalledAndTheCapHolds() {
        val (host, out) = host()
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 0")
        host.command("hear أوسكار اقرب صيدليه")
        assertEquals("say: البحث عن الأماكن القريبة مقفول — افتحه من الإعدادات", out.last())
        host.command("tap الإعدادات")
        host.command("tap البحث عن الأماكن القريبة")
        host.command("tap السواقة")
        host.command("wait 5")
        host.command("hear أوسكار اقرب بنزينه")
        val said = out.last { it.startsWith("say: أقرب بنزينة: وطنية التحرير") }
        // Pulls every metre figure out of the spoken answer; four results in ascending order are
        // expected.
        val metres = Regex("· (\\d+) م").findAll(said).map { it.groupValues[1].toInt() }.toList()
        assertTrue(said, metres.size == 4 && metres == metres.sorted())
        host.command("hear أوسكار اتصل بالمكان ده")
        // The call opens a tel: URI for the place just named.
        assertTrue(out.toString(), out.any { it.startsWith("open: tel:+20 2 2795 1234") })
        // With one search already answered, a cap of 1 is used up, so the next search is refused.
        Prefs(app).placesCap = 1
        host.command("hear أوسكار اقرب صيدليه")
        assertEquals("say: خلص عدد البحث بتاع الشهر ده", out.last())
        host.close()
    }
}
