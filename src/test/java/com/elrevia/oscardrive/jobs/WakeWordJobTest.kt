/*
 * Checks that the wake word alone gets a spoken acknowledgement and that a command in the
 * following seconds needs no wake word. It also checks that later speech without the wake word is
 * ignored.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.MapActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeWordJobTest {
    @Test fun theWakeWordAloneGetsYesThenTheCommandOpensTheMap() {
        val (host, out) = host()
        host.command("hear يا أوسكار")
        // Either of two replies is accepted.
        assertTrue(out.toString(), "say: نعم؟" in out || "say: أيوه؟ سامعك" in out)
        host.command("wait 3")
        host.command("hear افتح الخريطة")
        assertTrue(out.toString(), host.front is MapActivity && "say: فتحت الخريطة" in out)
        host.command("back")
        host.command("hear الجو حلو النهارده")   // no wake word: nothing happens
        // An unchanged last line means nothing new was spoken.
        assertTrue(host.front !is MapActivity && out.last() == "say: فتحت الخريطة")
        host.close()
    }
}
