/*
 * Sends three voice commands and checks what each one does. The volume step is spoken as one of
 * 15, music launches a main-action intent, and asking for the parking screen brings that screen to
 * the front.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaAndAppsJobTest {
    @Test fun volumeUpMusicAndAnAppOpenTheirTargets() {
        val (host, out) = host()
        host.command("wait 5")
        host.command("hear أوسكار علي الصوت")
        assertTrue(out.toString(), "say: الصوت 1 من 15" in out)
        host.command("hear أوسكار شغل الاغاني")
        assertTrue(out.toString(), out.any { it.startsWith("open: android.intent.action.MAIN") })
        host.command("hear أوسكار افتح الركنة")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🅿️ ركنت هنا" in out)
        host.close()
    }
}
