/*
 * Answers three spoken questions after a short drive: weather, setting the speed limit, and the
 * time. Each answer is checked as a spoken line.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoJobTest {
    @Test fun weatherSpeedLimitAndTimeByVoice() {
        val (host, out) = host()
        host.drive(40, 40, 40)
        host.command("wait 5")
        host.command("hear أوسكار الجو عامل ايه")
        // The exact temperatures and wording must match this sentence in full.
        assertTrue(out.toString(), "say: دلوقتى 25 درجة وصحو غالباً، العظمى النهارده 27 والصغرى 16" in out)
        host.command("hear أوسكار خلي الحد 60")
        assertTrue(out.toString(), "say: الحد بقى 60" in out)
        host.command("hear أوسكار الساعه كام")
        // Only the opening of the time reply is checked.
        assertTrue(out.toString(), out.any { it.startsWith("say: الساعة ") })
        host.close()
    }
}
