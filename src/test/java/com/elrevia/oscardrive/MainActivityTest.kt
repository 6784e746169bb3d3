package com.elrevia.oscardrive

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun startsDrivingAndShowsTheSpeed() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(app).nextStartedService
        assertEquals(DriveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriveService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(DriveService.State.running)

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.05; longitude = 31.23; speed = 20f; accuracy = 5f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val screen = texts(activity.window.decorView)
        assertTrue(screen.toString(), "72" in screen)
        assertTrue(screen.toString(), "الحد 90" in screen)
        service.onDestroy()
    }
}
