/*
 * Exercises how voice input is matched. A close phrase for disarming asks for confirmation first.
 * A misheard word is offered as a correction and learned once accepted. A command disabled by its
 * id stays silent. Gibberish after the wake word gets the not-understood reply.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnderstandingJobTest {
    @Test fun aNearMissAsksAndLearnsADisarmConfirmsADisabledCommandIsIgnoredAndGibberishIsNotCaught() {
        val (host, out) = host()
        val prefs = Prefs(app)
        // Security is turned on and armed directly through Prefs, so the disarm command has
        // something to act on.
        prefs.securityOn = true; prefs.armed = true
        host.command("hear أوسكار اقفل الحماية")
        // Before the yes, the car is still armed.
        assertTrue(out.toString(), "say: اقفل الحماية؟ قول أيوه أو لأ" in out && prefs.armed)
        host.command("hear ايوه")
        assertTrue(out.toString(), "say: فتحت الحماية" in out && !prefs.armed)
        host.command("hear أوسكار صوره الطريق")
        assertTrue(out.toString(), "say: قصدك «صوّر الطريق»؟" in out)
        host.command("hear اه")
        // The accepted correction is stored as a learned word that maps the heard form to the
        // known one.
        assertEquals("صور", prefs.learnedWords()["صوره"])
        host.command("hear خلاص")
        host.command("tap Oscar")
        host.command("type رقم الأمر = time.now")
        host.command("tap وقّف/شغّل الأمر")
        assertEquals(setOf("time.now"), prefs.disabledCommands)
        out.clear(); host.command("hear أوسكار الساعه كام")
        // No time answer is spoken once time.now is disabled.
        assertTrue(out.toString(), out.none { it.startsWith("say: الساعة") })
        host.command("hear أوسكار بلابلا كلام مش مفهوم")
        assertEquals("say: معلش، مافهمتش", out.last())
        host.close()
    }
}
