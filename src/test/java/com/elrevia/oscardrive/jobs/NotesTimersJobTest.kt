/*
 * Sets a two-minute timer by voice and waits past it, then records a note by voice. It then marks
 * the note done and deletes it from the notes tab, checking the database after each step.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotesTimersJobTest {
    @Test fun aNoteATaskATimerAndTheNotesListWithDoneAndDelete() {
        val (host, out) = host()
        host.command("wait 5")
        host.command("hear أوسكار موقت 2 دقيقه")
        // 125 s covers the 120 s timer with a few seconds to spare.
        host.command("wait 125")
        assertTrue(out.toString(), "say: المؤقّت خلص" in out)
        host.command("hear أوسكار سجل ملاحظه الكاوتش محتاج هوا")
        assertEquals(1, Db.get(app).notes().size)
        host.command("tap الملاحظات")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), out.any { it.contains("الكاوتش محتاج هوا") })
        // With a single note present, the done icon and the bin icon both act on it.
        host.command("tap ✔️")
        assertTrue(Db.get(app).notes().single().done)
        host.command("tap 🗑️")
        assertTrue(Db.get(app).notes().isEmpty())
        host.close()
    }
}
