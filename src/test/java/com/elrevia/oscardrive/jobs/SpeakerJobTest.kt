/*
 * Puts the audio manager into call mode, sets a reminder due in three seconds, and drives over the
 * limit. Only the speed warning may be spoken, and the reminder is neither spoken nor shown. Once
 * the call ends, the reminder is spoken.
 */
package com.elrevia.oscardrive.jobs

import android.media.AudioManager
import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class SpeakerJobTest {
    @Test fun duringACallOnlyWarningsAreSpokenAndRemindersWait() {
        val (host, out) = host()
        val am = app.getSystemService(AudioManager::class.java)!!
        am.mode = AudioManager.MODE_IN_CALL
        out.clear()
        // The due time is 3 s ahead of ShadowSystem's clock.
        Db.get(app).addNote("remind", "اشترى عيش", ShadowSystem.currentTimeMillis() + 3_000)
        host.drive(60, 150, 150, 150, 150, 150)
        // Exactly one spoken line is allowed while the call lasts.
        assertEquals(out.toString(), listOf("say: انتبه. السرعة 105. الحد 90"), out.filter { it.startsWith("say:") })
        assertTrue(out.toString(), "screen: 🔔 اشترى عيش" !in out)
        am.mode = AudioManager.MODE_NORMAL
        host.command("wait 1")
        assertTrue(out.toString(), "say: فكّرتك: اشترى عيش" in out)
        assertFalse(out.any { it.startsWith("say: الـGPS") || it.startsWith("say: لقيت") })   // gps_ready was dropped
        host.close()
    }
}
