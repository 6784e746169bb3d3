/*
 * The start of the app and its drive screen. onCreate installs the crash log, wakes the voice and
 * the guard, asks for the permissions the code checks, and starts DriveService once fine location
 * is granted. While the screen is in front it counts in State.screens and DriveService's publish
 * refreshes it through State.listener; it is rebuilt when State.night flips, because a Ui keeps
 * the colours it was made with.
 */
package com.elrevia.oscardrive

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.elrevia.oscardrive.logic.Parking
import com.elrevia.oscardrive.logic.TimerVoice
import java.util.Locale

class MainActivity : Activity() {

    private lateinit var ui: Ui
    private lateinit var banner: TextView
    private lateinit var speed: TextView
    private lateinit var limit: TextView
    private lateinit var gps: TextView
    private lateinit var trip: TextView
    private lateinit var driving: TextView
    private lateinit var companions: TextView
    private lateinit var parked: TextView
    private lateinit var startStop: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(this)
        Speaker.init(this); Oscar.init(this); Guard.init(this)
        build()
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) +
            (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        if (located()) DriveService.start(this)
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PERMS)
    }

    // A camera granted to a running service needs a new foreground promotion to be used.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (!located()) return
        if (DriveService.State.running) DriveService.send(this, DriveService.ACTION_REFRESH_FGS) else DriveService.start(this)
    }

    private fun located() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // شاشة السواقة: السرعة والحد والـGPS والرحلة والتنبيه
    private fun build() {
        ui = Ui(this, DriveService.State.night)
        val root = ui.col(16).apply { setBackgroundColor(ui.bg) }
        banner = ui.text("", 18f, bold = true).apply {
            background = ui.round(ui.surface2); setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        root.addView(banner, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        val card = ui.card()
        speed = ui.text("", 80f, bold = true, gravity = Gravity.CENTER)
        limit = ui.text("", 20f, gravity = Gravity.CENTER)
        card.addView(speed, ui.lp(Ui.MATCH, Ui.WRAP))
        card.addView(ui.text("كم/س", 16f, ui.muted, gravity = Gravity.CENTER), ui.lp(Ui.MATCH, Ui.WRAP))
        card.addView(limit, ui.lp(Ui.MATCH, Ui.WRAP))
        root.addView(card, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        gps = ui.text("", 15f, ui.muted)
        trip = ui.text("", 17f)
        driving = ui.text("", 15f, ui.muted)
        companions = ui.text("", 15f, ui.muted)
        parked = ui.text("", 15f, ui.muted)
        for (t in listOf(gps, trip, driving, companions, parked)) root.addView(t, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        root.addView(ui.button("🗺️ الخريطة", "primary") {
            startActivity(Intent(this, MapActivity::class.java))
        }, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        startStop = ui.button("", "danger") {
            if (DriveService.State.running) DriveService.stop(this) else DriveService.start(this)
        }
        root.addView(startStop, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        Ui.fitSystemBars(root)
        setContentView(ScrollView(this).apply { setBackgroundColor(ui.bg); addView(root) })
        render()
    }

    private fun render() {
        val s = DriveService.State
        if (s.night != ui.night) { build(); return }
        banner.text = s.banner ?: ""
        banner.visibility = if (s.banner == null) View.GONE else View.VISIBLE
        speed.text = s.speedKmh?.let { "${it.toInt()}" } ?: "—"
        speed.setTextColor(if (s.over) ui.bad else ui.ink)
        limit.text = "الحد ${s.limitKmh}" + if (s.over) " · ⚠️ فوق الحد" else ""
        limit.setTextColor(if (s.over) ui.bad else ui.muted)
        gps.text = when {
            !s.running -> "السواقة واقفة"
            !s.gpsEnabled -> "📡 الـGPS مقفول — افتحه من إعدادات الشاشة"
            s.speedKmh == null && !s.approx -> "📡 بيدوّر على GPS…"
            s.approx -> "📡 مكان تقريبى من الشبكة" + (s.accuracyM?.let { " ±${it.toInt()} م" } ?: "")
            else -> "📡 GPS شغّال" + (if (s.satsUsed > 0) " · ${s.satsUsed} قمر" else "") +
                (s.accuracyM?.let { " · دقة ${it.toInt()} م" } ?: "")
        }
        trip.text = if (s.tripActive) "🚗 الرحلة ${"%.1f".format(Locale.US, s.tripKm)} كم · " +
            "${TimerVoice.clock(s.tripMovingS * 1000)} · متوسط ${s.tripAvgKmh.toInt()} كم/س"
            else "🚗 مفيش رحلة شغّالة"
        driving.text = if (s.drivingMin > 0) "⏱️ سايق بقالك ${s.drivingMin} دقيقة" else ""
        companions.text = if (s.companions.isEmpty()) "" else (listOf(s.gpsSources) + s.companions.map {
            "📱 ${it.label}" + (if (it.trusted) " ✓" else "") + " · ±${it.accM.toInt()} م" +
                (it.distM?.let { d -> " · على ${d.toInt()} م" } ?: "")
        }).joinToString("\n")
        // بعد الرحلة: آخر مكان اتركنت فيه العربية
        parked.text = if (s.tripActive) "" else Db.get(this).parkings().firstOrNull()?.let {
            val min = (System.currentTimeMillis() - it.timeMs) / 60_000
            "🅿️ " + Parking.label(it.spot(), if (min < 1) "دلوقتى" else "من $min دقيقة")
        } ?: ""
        startStop.text = if (s.running) "⏹ وقّف السواقة" else "▶️ ابدأ السواقة"
    }

    override fun onResume() {
        super.onResume()
        DriveService.State.screens++
        DriveService.State.listener = { render() }
        render()
    }

    override fun onPause() {
        DriveService.State.listener = null
        DriveService.State.screens--
        super.onPause()
    }

    companion object {
        private const val REQ_PERMS = 1
    }
}
