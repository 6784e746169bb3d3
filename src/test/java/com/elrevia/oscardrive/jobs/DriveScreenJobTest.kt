/*
 * Drives three fixes and reads the drive screen's speed, limit, GPS status and trip line. It then
 * lets the GPS go stale and reads the screen again.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveScreenJobTest {
    @Test fun theScreenFollowsTheDrive() {
        val (host, out) = host()
        host.drive(40, 50, 60)
        host.command("screen")
        val screen = out.filter { it.startsWith("screen: ") }
        assertTrue(screen.toString(), "screen: 52" in screen)          // 40, 45, then halfway to 60
        assertTrue(screen.toString(), "screen: الحد 90" in screen)
        assertTrue(screen.toString(), "screen: 📡 GPS شغّال · دقة 5 م" in screen)
        // Fixes at 0, 1 and 2 s at 40 to 60 km/h cover about 40 m, which shows as 0.0 km over
        // 0:02.
        assertTrue(screen.toString(), screen.any { it.startsWith("screen: 🚗 الرحلة 0.0 كم · 0:02") })
        out.clear()
        host.command("wait 6")                                          // no more fixes: GPS is lost
        host.command("screen")
        // A dash takes the place of the speed once no fix is fresh.
        assertTrue(out.toString(), "screen: —" in out && "screen: 📡 بيدوّر على GPS…" in out)
        host.close()
    }
}
