/*
 * Checks that hazard reports travel both ways between the car and the shared pool. A phone posts a
 * pothole, and a bump is then reported from the road screen. That report brings the pothole back,
 * so both are stored. Marking the bump one-way and then deleting it are both read back from the
 * pool through the phone endpoint.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import com.elrevia.oscardrive.logic.HazardType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HazardSyncJobTest {
    @Test fun reportsReachTheServerAndOtherCarsReportsArePulled() {
        val (host, out) = host()
        // The pothole comes from another source, so it reaches the car's database only through a
        // pull.
        host.command("phone POST /phone/hazard {\"type\":\"pothole\",\"lat\":30.0480,\"lng\":$TAHRIR_LNG}")
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 30 5 0")
        host.command("tap الطريق")
        host.command("tap 〰️ مطب")
        assertEquals(setOf(HazardType.BUMP, HazardType.POTHOLE), Db.get(app).hazards().map { it.type }.toSet())
        host.command("tap ➡️ اتجاه واحد")   // the bump, nearest first
        // Fetches the pool and keys items by type. This assumes one item per type; a duplicate
        // type would keep only the last.
        fun pool(): Map<String, JSONObject> {
            out.clear(); host.command("phone GET /phone/pool")
            val items = JSONObject(out.single().substringAfter("200 ")).getJSONArray("items")
            return (0 until items.length()).map { items.getJSONObject(it) }.associateBy { it.getString("type") }
        }
        // Bearing 0 matches the last number given to the gps command.
        pool().getValue("bump").let { assertTrue(it.getBoolean("oneway")); assertEquals(0.0, it.getDouble("bearing"), 0.0) }
        host.command("tap 🗑️ امسح")
        // The deleted bump stays in the pool, flagged as deleted.
        assertTrue(pool().getValue("bump").getBoolean("deleted"))
        host.close()
    }
}
