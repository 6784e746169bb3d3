/*
 * Checks under Robolectric that resource ids resolve through the application's resources. It
 * covers the background colour, a bitmap notification icon with a nonzero width, and that icon's
 * entry name.
 */
package com.elrevia.oscardrive

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun pinnedIdsResolveThroughTheAppResources() {
        val res = RuntimeEnvironment.getApplication().resources
        // The id is compared with a literal, so this fails if the generated id for od_bg ever
        // changes.
        assertEquals(0x7f06040a, R.color.od_bg)
        assertEquals(Color.parseColor("#0A101B"), res.getColor(R.color.od_bg, null))
        val icon = res.getDrawable(R.drawable.ic_notify, null) as BitmapDrawable
        assertTrue(icon.bitmap.width > 0)
        assertEquals("ic_notify", res.getResourceEntryName(R.drawable.ic_notify))
    }
}
