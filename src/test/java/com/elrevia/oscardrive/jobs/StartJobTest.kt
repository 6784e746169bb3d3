/*
 * Checks the app's state right after the host starts it. The main activity is in front, fine
 * location is granted, the drive service is running, the start notification is posted, and one
 * start-up greeting is spoken. Greetings are read from oscar_lines.json in the assets, so any
 * Arabic line under either start-up id is accepted.
 */
package com.elrevia.oscardrive.jobs

import android.Manifest
import android.content.pm.PackageManager
import com.elrevia.oscardrive.DriveService
import com.elrevia.oscardrive.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @Test fun startAsksForPermissionsStartsDrivingAndGreets() {
        val (host, out) = host()
        assertTrue(host.front is MainActivity)
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(DriveService.State.running)
        assertTrue(out.toString(), "notify: Oscar Drive — الحد 90 — بيدوّر على GPS…" in out)
        val lines = JSONObject(app.assets.open("oscar_lines.json").bufferedReader().readText()).getJSONObject("lines")
        // Builds the full set of possible greeting lines, each prefixed the way it appears in the
        // output.
        val greetings = listOf("startup_morning", "startup_evening").flatMap { id ->
            lines.getJSONObject(id).getJSONArray("ar").let { a -> (0 until a.length()).map { "say: " + a.getString(it) } }
        }
        assertTrue(out.toString(), out.any { it in greetings })
        host.command("screen")
        // The driving screen shows the default limit of 90 and the stop button.
        assertTrue(out.toString(), "screen: الحد 90" in out && "screen: ⏹ وقّف السواقة" in out)
        host.close()
    }
}
