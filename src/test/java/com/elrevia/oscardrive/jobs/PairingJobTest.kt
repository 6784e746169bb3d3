/*
 * Pairs the car with a phone through a claim code. The car shows the code, a simulated phone
 * request claims it under a car name, and the car takes up that name once it checks the link. A
 * relink attempt with a wrong code must then be refused on screen.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingJobTest {
    @Test fun theClaimCodeConfirmedOnThePhoneNamesTheCarAndAWrongRelinkCodeIsRefused() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap رابط الربط")
        // The code is taken from the tap's output if it appears there, otherwise from a screen
        // dump; the !! makes the test fail if neither has it.
        val code = Regex("الكود (\\d+)").find(out.joinToString())?.groupValues?.get(1)
            ?: run { out.clear(); host.command("screen"); Regex("الكود (\\d+)").find(out.joinToString())!!.groupValues[1] }
        host.command("phone POST /phone/claim {\"code\":\"$code\",\"name\":\"عربية سارة\"}")
        // The car checks the link only after the phone's claim, and the name is read from Prefs
        // after that.
        host.command("tap اتربط؟")
        assertEquals("عربية سارة", Prefs(app).carName)
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: ✅ اتربطت بـ «عربية سارة»" in out && out.any { it.startsWith("screen: 🚗 عربية سارة · ") })
        host.command("type كود الربط = 999999")
        host.command("tap اربط بالكود")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), out.any { it.startsWith("screen: الكود غلط أو خلص وقته") })
        host.close()
    }
}
