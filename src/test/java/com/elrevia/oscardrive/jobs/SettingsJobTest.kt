/*
 * Sets a speed limit of 60 and a quiet setting on the settings tab and checks that the screen
 * shows both. It then drives at 70 and expects a spoken alert that names the limit of 60.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    @Test fun aLimitOfSixtySetOnTheTabGivesAnAlertAtSeventy() {
        val (host, out) = host()
        host.command("tap الإعدادات")
        host.command("type الحد = 60")
        host.command("tap سجّل الحد")
        host.command("tap ⬜ اسكت")   // a setting read back as on after the tap
        out.clear(); host.command("screen")
        // The quiet setting's icon reads ✅ once it is on, where it showed ⬜ before the tap.
        assertTrue(out.toString(), "screen: 60" in out && "screen: ✅ اسكت وانت ماشى بالراحة" in out)
        host.drive(70, 70, 70, 70, 70, 70, 70, 70)
        assertTrue(out.toString(), out.any { it.startsWith("say: ") && it.contains("الحد 60") })
        host.close()
    }
}
