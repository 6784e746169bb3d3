/*
 * Pairs a phone, sends a place, a fill and a reminder through the phone inbox, and checks that the
 * car polls them in, announces them and stores them. The reminder must then fire when it is due.
 * The last part forces a network failure halfway through a pull, and checks that a note already
 * applied is not applied a second time.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import com.elrevia.oscardrive.Inbox
import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class InboxJobTest {
    @Test fun aPlaceAFillAndAReminderFromThePhoneArriveAndTheReminderFires() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap كود لموبايل")   // registers the car, so it polls its phones
        host.command("phone POST /phone/join {\"code\":\"100001\",\"label\":\"موبايل\"}")
        // Posts one inbox item from the paired phone. Its token is phone-1, and the payload is raw
        // JSON.
        fun send(kind: String, payload: String) = host.command("phone POST /phone/inbox {\"token\":\"phone-1\",\"kind\":\"$kind\",\"payload\":$payload}")
        send("place", "{\"name\":\"النادى\",\"lat\":30.05,\"lng\":31.22}")
        send("fill", "{\"liters\":30,\"paid\":450,\"full\":true,\"grade\":\"92\",\"odo\":42000}")
        // Due two minutes from the current shadow clock, so it cannot fire during the first
        // 20-second wait.
        send("remind", "{\"text\":\"هات العيش\",\"dueMs\":${ShadowSystem.currentTimeMillis() + 120_000}}")
        // 20 simulated seconds give the car time to poll the inbox.
        host.command("wait 20")
        assertTrue(out.toString(), out.any { it.startsWith("say: وصل من الموبايل: النادى، 30.0 لتر") })
        assertEquals("النادى", Db.get(app).places().single().name)
        assertEquals(30.0, Db.get(app).fills().single().liters, 0.0)
        // 120 more seconds pass the reminder's due time.
        out.clear(); host.command("wait 120")
        assertTrue(out.toString(), out.any { it.startsWith("say: ") && it.contains("هات العيش") })

        // A note is pulled and applied, then the next request fails: the next pull does not apply it again.
        send("note", "{\"text\":\"غيّر الزيت\"}")
        // The pull waits to store the note; the network is gone when it asks for the next batch.
        val db = Db.get(app).writableDatabase
        val net = System.getProperty("oscar.net")
        var failed: Throwable? = null
        db.beginTransaction()
        val pull = Thread { try { Inbox.pull(app, Prefs(app), Prefs(app).deviceToken!!) } catch (e: Throwable) { failed = e } }
        pull.start()
        // Spins until the pull thread is blocked, so the network is only removed after the note
        // was fetched.
        while (pull.isAlive && pull.state != Thread.State.WAITING && pull.state != Thread.State.TIMED_WAITING) Thread.sleep(1)
        // With the property cleared, the pull's next request throws once the transaction ends.
        System.clearProperty("oscar.net")
        db.endTransaction()
        pull.join()
        // Puts the network back so the host's later polling works.
        System.setProperty("oscar.net", net)
        assertTrue(failed is java.io.IOException)
        host.command("wait 20")
        // Later polls ran, and the note still appears exactly once.
        assertEquals(1, Db.get(app).notes().count { it.text == "غيّر الزيت" })
        host.close()
    }
}
