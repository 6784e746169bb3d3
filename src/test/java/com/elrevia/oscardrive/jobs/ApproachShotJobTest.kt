/*
 * Runs the app through Host commands and checks that a pothole reported from a phone gets
 * photographed as the car nears it. Tapping the report button pulls the shared reports, so the
 * pothole is known before the drive starts. The shots list fetched over the phone endpoint then
 * shows the photo's reason and the hazard.
 */
package com.elrevia.oscardrive.jobs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApproachShotJobTest {
    @Test fun aWarnedPotholeIsPhotographedOnApproachAndUploaded() {
        val (host, out) = host()
        host.command("phone POST /phone/hazard {\"type\":\"pothole\",\"lat\":30.0470,\"lng\":$TAHRIR_LNG}")
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 30 5 0")
        host.command("tap الطريق")
        host.command("tap 〰️ مطب")
        host.command("tap السواقة")
        // 40 fixes at 30 km/h move about 8.3 m each, some 333 m in all. That carries the car past
        // the pothole, which lies 0.0026° (about 289 m) north of the start.
        host.drive(*IntArray(40) { 30 }, lat = TAHRIR_LAT + 0.0001)
        out.clear(); host.command("phone GET /phone/shots")
        // The phone reply line is "200 " followed by the JSON body, and the newest shot is taken
        // as item 0.
        val shot = JSONObject(out.single().substringAfter("200 ")).getJSONArray("items").getJSONObject(0)
        assertEquals("bump_approach", shot.getString("reason"))
        assertEquals("pothole", shot.getJSONObject("hazard").getString("type"))
        host.close()
    }
}
