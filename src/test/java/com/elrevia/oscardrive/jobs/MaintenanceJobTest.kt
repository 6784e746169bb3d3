/*
 * Drives the car tab's maintenance list through the test host. It sets the odometer twice so items
 * fall due, logs one as done, then adds and deletes an item, checking both the rendered rows and
 * the database. Rows are read by dumping the screen and keeping only lines that carry a remaining
 * or overdue marker.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaintenanceJobTest {
    @Test fun aDueItemLoggedDoneMovesBelowTheDueOnesAndItemsAreAddedAndDeleted() {
        val (host, out) = host()
        host.command("tap العربية")
        // Going from 10000 to 15200 km leaves two items 200 km overdue, which fits a 5000 km
        // interval counted from the first reading.
        host.command("type العداد من التابلوه = 10000")
        host.command("tap سجّل العداد")
        host.command("type العداد من التابلوه = 15200")
        host.command("tap سجّل العداد")
        // Clears the output first so only the current screen dump is filtered, and due rows are
        // expected to come before the rest.
        fun rows(): List<String> { out.clear(); host.command("screen"); return out.filter { it.contains(" · فاضل") || it.contains(" · متأخر") } }
        assertTrue(rows().take(2).all { it.contains("متأخر 200 كم") })   // oil and oil filter, due first
        host.command("tap اتعملت")
        val after = rows()
        // After logging at 15200, the oil item restarts its 5000 km interval, so it drops to
        // second place behind the still-overdue filter.
        assertTrue(after.toString(), after[0].contains("متأخر 200 كم") && after[1].startsWith("screen: زيت الموتور · فاضل 5000 كم"))
        assertEquals(listOf(15200), Db.get(app).maintLog().map { it.odoKm })
        host.command("type اسم بند جديد = سير الكاتينة")
        host.command("type كل كام كم = 60000")
        host.command("tap ضيف بند")
        assertTrue(rows().any { it.startsWith("screen: سير الكاتينة · فاضل 60000 كم") })
        val before = Db.get(app).maint().size
        // Only the drop in count is checked here, not which item went.
        host.command("tap 🗑️")
        assertEquals(before - 1, Db.get(app).maint().size)
        host.close()
    }
}
