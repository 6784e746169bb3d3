/*
 * Runs security mode end to end against the host's server. A phone joins, the car is armed, and a
 * restarted drive moves it. The phone's car report must then show the alarm, a clip, the track and
 * a report. The phone disarms the car remotely. Finally, two local taps race through a server held
 * under its lock, and the later tap must win on both the car and the server.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityJobTest {
    @Test fun anArmedCarThatMovesAfterARestartRecordsAnAlarmAndThePhoneSeesItAndDisarms() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap كود لموبايل")
        host.command("phone POST /phone/join {\"code\":\"100001\",\"label\":\"موبايل\"}")
        host.command("tap وضع الأمان")
        host.command("tap 🔒 أمّن")
        // Stopping and starting driving opens a new session, which shows up as the boot event.
        host.command("tap السواقة"); host.command("tap وقّف السواقة"); host.command("tap ابدأ السواقة")
        host.drive(0, 30, 40, 40)
        host.command("wait 35")
        out.clear(); host.command("phone POST /phone/car {\"token\":\"phone-1\"}")
        // The reply is a status followed by JSON, and everything after "200 " is parsed.
        val car = JSONObject(out.single().substringAfter("200 "))
        val kinds = (0 until car.getJSONArray("events").length()).map { car.getJSONArray("events").getJSONObject(it).getString("kind") }
        assertTrue(kinds.toString(), kinds.containsAll(listOf("armed", "boot", "armed_move", "clip")))
        assertEquals("alarm", car.getJSONArray("clips").getJSONObject(0).getString("reason"))
        assertTrue(car.getJSONArray("track").length() > 0 && car.has("report"))
        host.command("phone POST /phone/arm {\"token\":\"phone-1\",\"armed\":false}")
        // 31 s gives the car time to pick up the phone's disarm request.
        host.command("wait 31")
        assertFalse(Prefs(app).armed)

        // The server holds the car's arm request while the car disarms again: the later change stays.
        host.command("tap الأمان")
        fun click(text: String) = host.find { it is android.widget.TextView && it.text.contains(text) }!!.performClick()
        // While this block holds the server's monitor, the loop waits until busy shows the arm
        // request has arrived, and only then is the unlock tap made.
        synchronized(host.server!!) {
            click("🔒 أمّن")
            // Up to 5000 one-millisecond sleeps are taken; once busy is non-zero, the remaining
            // passes just spin without sleeping.
            for (i in 0 until 5000) if (host.server.busy.get() == 0) Thread.sleep(1)
            click("🔓 افتح")
        }
        host.command("wait 3")
        assertFalse(Prefs(app).armed)
        out.clear(); host.command("phone POST /phone/car {\"token\":\"phone-1\"}")
        // The server's stored state must also end disarmed.
        assertFalse(out.single(), JSONObject(out.single().substringAfter("200 ")).getBoolean("armed"))
        host.close()
    }
}
