/*
 * Checks that choosing a hazard on the road tab and then opening the map centres the map on that
 * hazard at zoom 17. The hazard must also appear among the listed markers.
 */
package com.elrevia.oscardrive.jobs

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapJobTest {
    @Test fun aHazardOnTheRoadTabOpensTheMapPinnedOnItAmongTheMarkers() {
        val (host, out) = host()
        // The radar marked next takes this fix's position, which both the map header and the
        // marker line repeat to five decimals.
        host.command("gps 30.0450 $TAHRIR_LNG 30 5 0")
        host.command("tap الطريق")
        host.command("tap 📷 رادار")
        host.command("tap 🗺️")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🗺️ 30.04500,31.23570 z17" in out)
        assertTrue(out.toString(), out.any { it.startsWith("screen: 📍 📷 رادار") && it.contains("@ 30.04500,31.23570") })
        host.close()
    }
}
