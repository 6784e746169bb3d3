/*
 * Saves two places on the places tab, one from typed coordinates and one from a map click. It then
 * asks by voice for the saved home and for two names that are not saved. Each request must open
 * the map on the expected point at zoom 17.
 */
package com.elrevia.oscardrive.jobs

import com.elrevia.oscardrive.Db
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {
    @Test fun homeByVoiceAPlaceFoundByNameAndOneSavedWithTheMapPick() {
        val (host, out) = host()
        host.command("gps $TAHRIR_LAT $TAHRIR_LNG 0")
        host.command("tap الأماكن")
        host.command("type اسم المكان = البيت")
        // Coordinates are typed as latitude, comma, longitude, and the map later shows them to
        // five decimals.
        host.command("type الإحداثيات = 30.0626, 31.2497")
        host.command("tap بالإحداثيات")
        host.command("type اسم المكان = النادى")
        host.command("tap من الخريطة")
        // The clicked point is what the following save-here tap stores under the typed name.
        host.command("mapclick 30.0500 31.2200")
        host.command("tap احفظ هنا")
        assertEquals(listOf("البيت", "النادى"), Db.get(app).places().map { it.name })
        host.command("wait 5")
        host.command("hear أوسكار وديني البيت")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🗺️ 30.06260,31.24970 z17" in out)
        // Goes back from the map so that the next command starts from the previous screen.
        host.command("back")
        // Only two places were saved, so this name and the next one do not come from the places
        // table.
        host.command("hear أوسكار وديني برج القاهرة")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🗺️ 30.04590,31.22430 z17" in out)
        host.command("back")
        host.command("hear أوسكار وديني المتحف المصري")
        out.clear(); host.command("screen")
        assertTrue(out.toString(), "screen: 🗺️ 30.04780,31.23360 z17" in out)
        host.close()
    }
}
