/*
 * Opens each diagnostics view in settings after a short drive and checks the text it shows. It
 * also checks that the voice test speaks.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobTest {
    @Test fun theDeviceCheckCrashLogGpsStatsAndVoiceTestShowText() {
        val (host, out) = host()
        host.drive(30, 30, 30)
        host.command("tap الإعدادات")
        // Taps a button, clears the output, then dumps the screen, so the returned list holds only
        // that view's lines.
        fun shown(button: String): List<String> { host.command("tap $button"); out.clear(); host.command("screen"); return out }
        assertTrue(shown("فحص الجهاز").toString(), out.size > 40)
        assertTrue(shown("سجل أعطال التطبيق").toString(), "screen: مفيش أعطال متسجّلة" in out)
        // The three fixes from the drive show up as a count of 3.
        assertTrue(shown("📡 الـGPS").toString(), out.any { it.startsWith("screen: 📡 3 قراءة") })
        out.clear(); host.command("tap جرّب الصوت")
        assertTrue(out.toString(), out.any { it.startsWith("say: ") })
        host.close()
    }
}
