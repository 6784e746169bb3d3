/*
 * Downloads the Oscar voice pack and checks that the wake word plays a recorded clip. It then
 * replaces the gps_ready line with custom text and checks that the next GPS fix plays the custom
 * file.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoicePackJobTest {
    @Test fun theDownloadedPackAndACustomLineArePlayed() {
        val (host, out) = host()
        host.command("tap Oscar")
        host.command("tap نزّل صوت أوسكار")
        host.command("hear يا أوسكار")
        assertTrue(out.toString(), "play: voice/male/yes_1.wav" in out)
        host.command("tap gps_ready")
        host.command("type جملتك بدلها = الجى بى اس تمام يا باشا")
        host.command("tap سجّل الجملة")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: اتعملت بصوت أوسكار ✓" in out)
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 0")
        // The custom file's path combines the voice, the language and the line id.
        assertTrue(out.toString(), "play: voice/custom/male-ar-gps_ready.mp3" in out)
        host.close()
    }
}
