/*
 * Records a manual dashcam clip from the safety screen, then checks its row in the database and on
 * screen and deletes it.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashcamJobTest {
    @Test fun theRecordButtonGivesAThirtySecondClipThatIsListedAndDeleted() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap سجّل 30 ثانية")
        // Waiting 31 simulated seconds lets the 30-second recording finish and be stored.
        host.command("wait 31")
        assertEquals(listOf(30 to "manual"), Db.get(app).clips().map { it.sec to it.reason })
        host.command("tap الأمان"); out.clear(); host.command("screen")
        // The clip row shows the length as " · 30 ث · " and ends with the reason.
        assertTrue(out.toString(), out.any { it.contains(" · 30 ث · ") && it.endsWith(" · manual") })
        host.command("tap 🗑️")
        assertTrue(Db.get(app).clips().isEmpty())
        host.close()
    }
}
