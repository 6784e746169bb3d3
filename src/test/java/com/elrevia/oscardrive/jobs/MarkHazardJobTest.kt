/*
 * Marks hazards on the road tab at successive GPS fixes. It checks duplicates, storage order, the
 * nearest-first list and its spoken warning, and then the one-way toggle and delete. Each mark
 * takes the latest fix, so the gps commands between taps decide where each hazard sits.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import com.elrevia.oscardrive.logic.HazardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkHazardJobTest {
    @Test fun theRoadTabMarksListsNearestFirstTogglesAndDeletes() {
        val (host, out) = host()
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 30 5 0")
        host.command("tap الطريق")
        host.command("tap 〰️ مطب")
        // A second bump at the same fix is refused with a toast instead of being stored twice.
        host.command("tap 〰️ مطب")
        host.command("gps 30.0460 $TAHRIR_LNG 30 5 0")
        host.command("tap 📷 رادار")
        // From here the radar is 0.002° of latitude, about 222 m, away, and the bump is listed
        // before it, so the bump must be the nearer one.
        host.command("gps 30.0440 $TAHRIR_LNG 30 5 0")
        // The database returns the radar, which was marked last, before the bump.
        assertEquals(listOf(HazardType.RADAR, HazardType.BUMP), Db.get(app).hazards().map { it.type })
        assertTrue(out.toString(), "toast: مطب متسجّل هنا قبل كده" in out)
        out.clear(); host.command("tap ايه اللى قدامى"); host.command("screen")
        val list = out.filter { it.contains(" · على ") }
        assertTrue(out.toString(), list[0].startsWith("screen: 〰️ مطب · على") && list[1].startsWith("screen: 📷 رادار · على"))
        assertTrue(out.toString(), out.any { it.startsWith("say: خلّى بالك، مطب") && it.contains("رادار") })
        // The toggle and the delete both act on the bump, the first row, as the checks after them
        // confirm.
        host.command("tap ➡️ اتجاه واحد")
        assertTrue(Db.get(app).hazards().single { it.type == HazardType.BUMP }.oneway)
        host.command("tap 🗑️ امسح")
        assertEquals(listOf(HazardType.RADAR), Db.get(app).hazards().map { it.type })
        host.close()
    }
}
