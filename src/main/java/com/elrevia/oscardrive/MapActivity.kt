/*
 * Shows a map with a control bar over it, or, when the map view can't be built, opens an external
 * map app with a geo: URI and closes. onCreate builds the views first; getMapAsync then sets up
 * the map, draws stored hazards, and centres the camera on a pin passed in the intent or on the
 * current or last known position. A one-second tick reads DriveService.State to refresh the speed
 * text and, while follow is true, moves the camera to the live fix. Gestures, map taps and an
 * intent pin clear follow; the follow button sets it again. In pick mode the tapped point goes
 * back to the caller as lat/lng extras.
 */
package com.elrevia.oscardrive

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.Hazard
import com.elrevia.oscardrive.logic.HazardType

/**
 * خريطة مدمجة (Google Map) وفوقها شريط تحكم. لو MapView مش متاح → فتح
 * تطبيق الخرائط بـ geo: والرجوع.
 */
class MapActivity : Activity() {

    private lateinit var ui: Ui
    private var map: GoogleMap? = null
    private var mapView: MapView? = null
    /**
     * True while the camera should chase the live position; tick reads it every second and
     * renderFollow shows it on the button.
     */
    private var follow = true
    /**
     * Last point tapped in pick mode; while it is null, saving only shows a toast.
     */
    private var picked: LatLng? = null
    private var info: TextView? = null
    private var followBtn: TextView? = null
    /**
     * Bound to the main looper so tick changes views and the camera on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ears: WakeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ما تطفيش الشاشة طول ما الخريطة فاتحة
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ui = Ui(this, DriveService.State.night)

        // Building the view can throw if the map library is unavailable; any Throwable goes to
        // fallback, and the return skips the rest of onCreate.
        val mv = try {
            MapView(this)
        } catch (e: Throwable) {                 // الخريطة مش متاحة → تطبيق خرائط خارجي
            fallback(); return
        }
        mapView = mv
        // The MapView must get every lifecycle call starting here; the overrides at the end of the
        // class forward the rest.
        mv.onCreate(savedInstanceState)

        val stack = FrameLayout(this)
        // -1 is MATCH_PARENT, so the map fills the frame and the bar added later sits on top of
        // it.
        stack.addView(mv, FrameLayout.LayoutParams(-1, -1))

        // شريط تحكم فوق الخريطة
        val bar = ui.row(8).apply { setBackgroundColor(ui.surface) }
        bar.addView(ui.button("⬅️ رجوع", "neutral", 16f) { finish() }, ui.lp(0, ui.dp(56), 1f, 3))
        followBtn = ui.button("📍 تابعنى", "primary", 16f) { follow = true; renderFollow() }
                .also { bar.addView(it, ui.lp(0, ui.dp(56), 1f, 3)) }
        info = ui.text("", 15f, ui.ink).apply { setPadding(ui.dp(8), 0, ui.dp(8), 0) }
        // Weight 2 against weight 1 per button gives the text about twice a button's width.
        bar.addView(info, LinearLayout.LayoutParams(0, -2, 2f))
        // وضع «اختيار مكان»: دوس على الخريطة يحدده والبار يبقى للحفظ
        val pickMode = intent.getBooleanExtra("pick", false)
        if (pickMode) {
            bar.addView(ui.button("✅ احفظ هنا", "primary", 16f) {
                val p = picked ?: run {
                    android.widget.Toast.makeText(this, "دوس على المكان فى الخريطة الأول", android.widget.Toast.LENGTH_SHORT).show()
                    return@button
                }
                // Sent back as two double extras under the same keys this activity reads on entry.
                setResult(RESULT_OK, Intent().putExtra("lat", p.latitude).putExtra("lng", p.longitude))
                finish()
            }, ui.lp(0, ui.dp(56), 1f, 3))
        }
        stack.addView(bar, FrameLayout.LayoutParams(-1, -2))
        setContentView(stack)

        // Everything that needs the map runs in this callback, so map stays null until then and
        // tick skips camera moves.
        mv.getMapAsync { gm ->
            map = gm
            gm.uiSettings.apply {
                isZoomControlsEnabled = true
                isCompassEnabled = true
                isMyLocationButtonEnabled = false
            }
            // Leaves 72dp at the top so the map's own controls aren't hidden under the 56dp bar.
            gm.setPadding(0, ui.dp(72), 0, 0)   // مسافة فوق لشريط التحكم
            // النقطة الزرقاء لو فيه إذن الموقع
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                // 0 is PERMISSION_GRANTED.
                try { gm.isMyLocationEnabled = true } catch (e: SecurityException) {}
            }
            // سحبت الخريطة بإيدك = خروج من وضع التتبع
            gm.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    follow = false; renderFollow()
                }
            }
            showHazards(gm)
            // وضع الاختيار: دوس على الخريطة يحدد المكان
            if (pickMode) {
                // Kept in the closure so each tap removes the previous marker, leaving at most one
                // pick marker.
                var marker: com.google.android.gms.maps.model.Marker? = null
                gm.setOnMapClickListener { p ->
                    picked = p
                    marker?.remove()
                    marker = gm.addMarker(com.google.android.gms.maps.model.MarkerOptions()
                        .position(p).title("📍 " + (intent.getStringExtra("label") ?: "المكان")))
                    marker?.showInfoWindow()
                    follow = false; renderFollow()
                }
                android.widget.Toast.makeText(this,
                    "دوس على مكان «${intent.getStringExtra("label") ?: ""}» فى الخريطة",
                    android.widget.Toast.LENGTH_LONG).show()
            }
            // lat/lng في الإنتنت = دبوس مهبّط فوق المكان
            if (intent.hasExtra("lat")) {
                // A missing lng reads as 0.0; follow is turned off so tick doesn't pull the camera
                // away from the pin.
                val p = LatLng(intent.getDoubleExtra("lat", 0.0), intent.getDoubleExtra("lng", 0.0))
                gm.addMarker(com.google.android.gms.maps.model.MarkerOptions()
                    .position(p).title(intent.getStringExtra("label") ?: "📍"))?.showInfoWindow()
                follow = false; renderFollow()
                gm.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 17f))
            } else {
                val s = DriveService.State
                // Live position first, otherwise the last saved one from Prefs.
                val start = if (s.lat != null && s.lng != null) LatLng(s.lat!!, s.lng!!)
                            else Prefs(this).let { LatLng(it.lastLat, it.lastLng) }
                // A latitude of exactly 0.0 counts as no known position and gets the wide zoom 5;
                // any other value zooms to 16.
                gm.moveCamera(CameraUpdateFactory.newLatLngZoom(start, if (start.latitude == 0.0) 5f else 16f))
            }
        }
        renderFollow()
    }

    private fun renderFollow() {
        followBtn?.text = if (follow) "📍 بتتابعك" else "📍 تابعنى"
    }

    private fun showHazards(gm: GoogleMap) {
        val s = DriveService.State
        // If the database read fails, no hazards are drawn and the screen still opens.
        var all = try { Db.get(this).hazards() } catch (e: Exception) { emptyList<Hazard>() }
        // With a live fix, hazards are sorted nearest first so the 300 cap keeps the closest;
        // without one, the stored order is kept.
        if (s.lat != null && s.lng != null) all = all.sortedBy { Geo.distanceM(s.lat!!, s.lng!!, it.lat, it.lng) }
        for (h in all.take(300)) {
            // The when covers every HazardType, so a new type won't compile until it is given a
            // hue.
            val color = when (h.type) {
                HazardType.POTHOLE -> BitmapDescriptorFactory.HUE_RED
                HazardType.BUMP -> BitmapDescriptorFactory.HUE_ORANGE
                HazardType.DANGER -> BitmapDescriptorFactory.HUE_YELLOW
                HazardType.RADAR -> BitmapDescriptorFactory.HUE_AZURE
            }
            // Only bumps and potholes show a direction: one-way with a bearing shows whole degrees
            // (87.9 shows 87°), anything else shows both ways.
            val dir = if (h.type == HazardType.BUMP || h.type == HazardType.POTHOLE) {
                if (h.oneway && h.bearing != null) " ➡️ اتجاه واحد (${h.bearing!!.toInt()}°)"
                else " ⇄ اتجاهين"
            } else ""
            gm.addMarker(MarkerOptions()
                .position(LatLng(h.lat, h.lng))
                .title("${h.type.emoji} ${h.type.ar}$dir")
                .icon(BitmapDescriptorFactory.defaultMarker(color)))
        }
    }

    private fun fallback() {
        val s = DriveService.State
        // With no fix, a world view at zoom 3 is opened.
        val uri = if (s.lat != null && s.lng != null) "geo:${s.lat},${s.lng}?z=16" else "geo:0,0?z=3"
        try {
            // If no app handles the URI the exception is swallowed; the activity finishes either
            // way.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            BackBubble.show(this)
        } catch (e: Exception) { /* لا خريطة بالجهاز */ }
        finish()
    }

    // --- تتبّع الشاشة + ميتر مباشر
    private val tick = object : Runnable {
        override fun run() {
            val s = DriveService.State
            info?.text = buildString {
                // 42.7 km/h shows as 42; a null speed means there is no GPS fix yet.
                append(s.speedKmh?.let { "${it.toInt()} كم/س" } ?: "بيدوّر على GPS…")
                append(s.accuracyM?.let { " · دقة ${it.toInt()} م" } ?: "")
                if (s.gpsSources.isNotEmpty()) append("\n").append(s.gpsSources)
            }
            // تتبّع: رجّع المكان تحت الأزرق وخلّى الاتجاه حسب السير
            val lat = s.lat; val lng = s.lng
            // Skips the camera until getMapAsync has delivered the map, when follow is off, or
            // when there is no fix.
            if (map != null && follow && lat != null && lng != null) {
                val cur = map!!.cameraPosition
                map!!.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(LatLng(lat, lng))
                            .zoom(if (cur.zoom < 12f) 16f else cur.zoom)
                            .bearing(s.headingDeg ?: cur.bearing).tilt(0f).build()),
                    800, null)
            }
            // Posts itself again, so the chain runs until onPause removes it.
            main.postDelayed(this, 1000)
        }
    }

    override fun onStart() { super.onStart(); mapView?.onStart() }
    override fun onResume() {
        super.onResume(); mapView?.onResume()
        // Raised here and lowered once in onPause, so the shared counter stays balanced across
        // pause and resume.
        DriveService.State.screens++
        main.post(tick)
        ears = ScreenEars.start(this)
    }
    override fun onPause() {
        // Undoes onResume in reverse order, pausing the map before super.
        ScreenEars.stop(this, ears); ears = null
        main.removeCallbacks(tick)
        DriveService.State.screens--
        mapView?.onPause(); super.onPause()
    }
    override fun onStop() { mapView?.onStop(); super.onStop() }
    override fun onDestroy() { mapView?.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); mapView?.onLowMemory() }
    /**
     * The map view saves its state into the same bundle that onCreate passes back to it.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mapView?.onSaveInstanceState(outState) }
}
