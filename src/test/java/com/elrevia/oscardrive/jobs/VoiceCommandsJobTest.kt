/*
 * Sets the odometer, a reminder and a bump, and opens the car screen, all by voice. It then waits
 * to check that the reminder fires at its two-hour mark and not before.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import com.elrevia.oscardrive.Prefs
import com.elrevia.oscardrive.logic.HazardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceCommandsJobTest {
    @Test fun odometerReminderBumpAndCarScreenByVoice() {
        val (host, out) = host()
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 0")
        // The number followed by the word for thousand becomes 120000 km.
        host.command("hear أوسكار العداد 120 الف")
        assertEquals(120_000.0, Prefs(app).odoKm, 0.0)
        host.command("hear أوسكار فكرني بعد ساعتين أغير الزيت")
        // Only the task text is kept, and the delay phrase is left out.
        assertEquals("أغير الزيت", Db.get(app).notes("remind").single().text)
        host.command("hear أوسكار مطب")
        assertEquals(listOf(HazardType.BUMP), Db.get(app).hazards().map { it.type })
        host.command("hear أوسكار افتح العربية")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🧮 العداد" in out)
        // 7195 s is five seconds short of two hours (7200 s), so nothing is due yet.
        host.command("wait 7195")
        assertTrue(out.none { it.contains("فكّرتك") })
        host.command("wait 12")   // the 1 s tick checks reminders once more than 5 s have passed: every 6 s
        assertTrue(out.toString(), "say: فكّرتك: أغير الزيت" in out)
        host.close()
    }
}
