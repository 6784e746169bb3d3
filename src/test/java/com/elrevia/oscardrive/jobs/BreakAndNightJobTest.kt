/*
 * Simulates an hour of evening driving and checks the break reminder, night mode and the theme
 * override. The start time is passed to the host so the clock begins in the evening. Both the
 * break prompt and the screen colour are read from the host's output and views.
 */
package com.elrevia.oscardrive.jobs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ScrollView
import com.elrevia.oscardrive.DriveService
import com.elrevia.oscardrive.Prefs
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BreakAndNightJobTest {
    /**
     * Reads the solid colour behind the front activity's screen, which is the ScrollView that is
     * the first child of its content view.
     */
    private fun Pair<com.elrevia.oscardrive.Host, *>.background() =
        ((first.front!!.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as ScrollView).background as ColorDrawable).color

    @Test fun anHourAtTheWheelAtNight() {
        val h = host(Instant.parse("2026-12-16T19:30:00Z").toEpochMilli())   // 21:30 in Cairo
        val (host, out) = h
        Prefs(app).breakMin = 60
        // 732 fixes at 5-second steps make 61 minutes at 50 km/h, just past the 60-minute break
        // setting.
        host.drive(*IntArray(61 * 12) { 50 }, everyS = 5)
        assertTrue(out.toString(), out.any { it.startsWith("say: بقالك ساعة سايق. خد استراحة") })
        assertTrue(DriveService.State.night)
        assertEquals(Color.parseColor("#0A101B"), h.background())
        Prefs(app).theme = 1                                           // always day
        // The day colour is checked only after simulated time passes, not right after the
        // preference is written.
        host.command("wait 61")
        assertEquals(Color.parseColor("#E8EDF4"), h.background())
        host.close()
    }
}
