/*
 * Downloads the offline Arabic speech model from the Oscar tab and checks that a voice command
 * then opens the map. It then removes the model again, checking OfflineEars for "ar" after each
 * step.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.MapActivity
import com.elrevia.oscardrive.OfflineEars
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineModelJobTest {
    @Test fun theDownloadedModelHearsTheCommandsAndIsRemoved() {
        val (host, out) = host()
        host.command("tap Oscar")
        host.command("tap ⬇️ نزّل السمع")
        assertTrue(out.toString(), OfflineEars.installed(app, "ar"))
        host.command("tap السواقة")
        host.command("wait 5")
        host.command("hear أوسكار افتح الخريطة")   // the host waits out the rest of a longer greeting
        // One more second lets the map activity come to the front before the check.
        host.command("wait 1")
        assertTrue(out.toString(), host.front is MapActivity)
        host.command("back")
        host.command("tap Oscar")
        host.command("tap امسح السمع")
        assertFalse(OfflineEars.installed(app, "ar"))
        host.close()
    }
}
