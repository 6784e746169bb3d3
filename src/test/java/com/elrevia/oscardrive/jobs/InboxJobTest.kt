package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxJobTest {
    @Test fun aPlaceAFillAndAReminderFromThePhoneArriveAndTheReminderFires() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap كود لموبايل")   // registers the car, so it polls its phones
        host.command("phone POST /phone/join {\"code\":\"100001\",\"label\":\"موبايل\"}")
        fun send(kind: String, payload: String) = host.command("phone POST /phone/inbox {\"token\":\"phone-1\",\"kind\":\"$kind\",\"payload\":$payload}")
        send("place", "{\"name\":\"النادى\",\"lat\":30.05,\"lng\":31.22}")
        send("fill", "{\"liters\":30,\"paid\":450,\"full\":true,\"grade\":\"92\",\"odo\":42000}")
        send("remind", "{\"text\":\"هات العيش\",\"dueMs\":${System.currentTimeMillis() + 120_000}}")
        host.command("wait 20")
        assertTrue(out.toString(), out.any { it.startsWith("say: وصل من الموبايل: النادى، 30.0 لتر") })
        assertEquals("النادى", Db.get(app).places().single().name)
        assertEquals(30.0, Db.get(app).fills().single().liters, 0.0)
        out.clear(); host.command("wait 120")
        assertTrue(out.toString(), out.any { it.startsWith("say: ") && it.contains("هات العيش") })
        host.close()
    }
}
