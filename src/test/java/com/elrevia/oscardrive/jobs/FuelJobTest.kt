/*
 * Enters a tank size and fuel fills on the car screen, then checks consumption, fuel left and the
 * price shown. A fill without litres is refused. Two full fills 500 km apart then set the
 * consumption, and a later odometer reading sets what is left.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuelJobTest {
    @Test fun twoFullFillsGiveConsumptionAndFuelLeft() {
        val (host, out) = host()
        host.command("tap العربية")
        host.command("type سعة التانك = 50")
        host.command("tap سجّل التانك")
        host.command("type العداد وقت التفويلة = 20000")
        host.command("type دفعت كام = 500")
        host.command("tap ⛽ لآخره")
        // This fill has no litres, so it shows the error toast and stores nothing.
        assertTrue(out.toString(), "toast: اكتب العداد واللترات بالأرقام — ماتسجّلش حاجة" in out)
        assertEquals(0, Db.get(app).fills().size)
        // 40 litres refilled after 500 km gives 40 / 500 × 100 = 8.0 litres per 100 km.
        for ((odo, litres) in listOf(20000 to 40, 20500 to 40)) {
            host.command("type العداد وقت التفويلة = $odo")
            host.command("type كام لتر = $litres")
            host.command("type دفعت كام = ${litres * 15}")
            host.command("tap ⛽ لآخره")
        }
        // 100 km past the last full fill uses 8 litres of the 50-litre tank. That leaves 42, and
        // 42 / 8 × 100 = 525 km of range.
        host.command("type العداد من التابلوه = 20600")
        host.command("tap سجّل العداد")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: الاستهلاك: 8.0 لتر/١٠٠ كم" in out)
        assertTrue(out.toString(), out.any { it.startsWith("screen: ⛽ فاضل حوالى 42 لتر · تكفى 525 كم") })
        // 600 paid for 40 litres is 15.00 per litre.
        assertTrue(out.toString(), out.any { it.contains("بنزين ٩٢ 15.00") })
        host.close()
    }
}
