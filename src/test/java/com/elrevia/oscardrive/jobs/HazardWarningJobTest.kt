/*
 * Checks that a pothole reported elsewhere is warned about as the car drives toward it. The
 * warning is both spoken and posted as a notification. Leaving the road screen before the drive
 * means the warning is not just shown on screen.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HazardWarningJobTest {
    @Test fun anotherCarsPotholeAheadIsSpokenAndShownAsHeadsUpWithNoScreen() {
        val (host, out) = host()
        // 0.0036° north of the start is about 400 m ahead.
        host.command("phone POST /phone/hazard {\"type\":\"pothole\",\"lat\":30.0480,\"lng\":$TAHRIR_LNG}")
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 40 5 0")
        host.command("tap الطريق")
        host.command("tap 〰️ مطب")   // the first report registers the car and pulls the pool
        host.command("back")
        // 28 fixes at 40 km/h cover about 311 m, starting 0.0001° north, which brings the pothole
        // within warning range without passing it.
        host.drive(40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, lat = TAHRIR_LAT + 0.0001)
        assertTrue(out.toString(), out.any { it.startsWith("say: خلّى بالك، حفرة") })
        assertTrue(out.toString(), out.any { it.startsWith("notify: Oscar Drive — 🕳️ خلّى بالك، حفرة") })
        host.close()
    }
}
