/*
 * Pairs a phone using the code screen, then feeds matching car and phone positions for 25 seconds.
 * The test checks that the drive screen lists the phone as agreeing. Each step sends both
 * positions and then waits one simulated second.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanionJobTest {
    @Test fun aPhoneJoinedWithThePairCodeIsListedAndTrustedWhileItAgrees() {
        val (host, out) = host()
        host.command("tap الأمان")
        host.command("tap كود لموبايل")
        host.command("phone POST /phone/join {\"code\":\"100001\",\"label\":\"موبايل سارة\"}")
        host.command("tap السواقة")
        var lat = TAHRIR_LAT
        repeat(25) {
            host.command("gps $lat $TAHRIR_LNG 40 5 0")
            host.command("phone POST /phone/position {\"token\":\"phone-1\",\"lat\":$lat,\"lng\":$TAHRIR_LNG,\"acc\":8,\"speed\":11.1,\"heading\":0}")
            host.command("wait 1")
            // 40 km/h is 11.1 m per second, about 0.0001° of latitude, the same distance the
            // phone's speed of 11.1 m/s covers.
            lat += 40 / 3.6 / 111_195.0
        }
        out.clear(); host.command("screen")
        // The ✓ and ±8 م match the phone's reported accuracy of 8.
        assertTrue(out.toString(), out.any { it.contains("📱 موبايل سارة ✓ · ±8 م") })
        host.close()
    }
}
