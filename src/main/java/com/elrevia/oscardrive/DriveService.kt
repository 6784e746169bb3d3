/*
 * Runs as a foreground service that turns location fixes and a one-second tick on the main looper
 * into the shared State object the UI reads, and into spoken alerts, banners and notifications.
 * Each GPS fix flows through onLocation into the speed logic, the trip logic, the hazard proximity
 * check, approach shots and place reminders. The tick handles stop detection, trip timeout,
 * companion polling, break reminders, the night theme and timers. Companion positions are fetched
 * on one background executor and applied back through the main handler, so this class changes
 * State and its per-trip counters only on the main thread. onStartCommand must promote to
 * foreground and set State.running before GPS and the tick start; onDestroy unregisters
 * everything, then flushes the open trip and any open violation.
 */
package com.elrevia.oscardrive

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.elrevia.oscardrive.logic.ApproxLocation
import com.elrevia.oscardrive.logic.CompanionFix
import com.elrevia.oscardrive.logic.CompanionTracker
import com.elrevia.oscardrive.logic.DrivingScore
import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.GpsStats
import com.elrevia.oscardrive.logic.HarshDetector
import com.elrevia.oscardrive.logic.Hazard
import com.elrevia.oscardrive.logic.NoAlertLog
import com.elrevia.oscardrive.logic.Parking
import com.elrevia.oscardrive.logic.Reminders
import com.elrevia.oscardrive.logic.RoadMemory
import com.elrevia.oscardrive.logic.ShotPlan
import com.elrevia.oscardrive.logic.SpeechKind
import com.elrevia.oscardrive.logic.SunTimes
import com.elrevia.oscardrive.logic.TripBehavior
import com.elrevia.oscardrive.logic.TripLogic
import com.elrevia.oscardrive.logic.Wellness

/**
 * Foreground service that runs while driving: GPS and speed, trips, road
 * hazard alerts, companion phones, break reminders, night theme and the
 * status notification.
 */
class DriveService : Service() {

    private lateinit var prefs: Prefs
    private lateinit var db: Db
    private lateinit var lm: LocationManager
    /**
     * Main-looper handler that drives the tick, receives GNSS status callbacks and carries
     * companion results and delayed syncs; onDestroy clears all its pending work at once.
     */
    private val main = Handler(Looper.getMainLooper())

    private val speed = SpeedLogic()
    private val trip = TripLogic()
    private val harsh = HarshDetector()
    private val wellness = Wellness()

    /**
     * Cached hazard list, reloaded from the database only when State.hazardsDirty is set or after
     * bearing or altitude learning writes new values.
     */
    private var hazards = emptyList<Hazard>()
    /**
     * Maps a RoadMemory.warnKey to the time that warning was last given; it is passed into
     * RoadMemory.ahead and whyNot so they can judge repeats.
     */
    private val warned = HashMap<Long, Long>()
    /**
     * Hazard id to the time a no-alert reason was last logged for it, which keeps the diagnostic
     * log to at most one line per hazard per minute.
     */
    private val whyLogged = HashMap<Long, Long>()
    /**
     * Starts at creation time, so the tick's first periodic sync comes ten minutes later; the
     * startup sync is forced separately in onStartCommand.
     */
    private var lastHazardSync = System.currentTimeMillis()
    private val compTracker = CompanionTracker()
    /**
     * One thread, so at most one companion request runs at a time; compBusy also keeps new
     * requests from queuing behind a slow one.
     */
    private val compIo = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Set to true on the main thread before the request is submitted and cleared only in the
     * result posted back to main, whether the request succeeded or failed.
     */
    @Volatile private var compBusy = false
    private var lastCompPoll = 0L
    /**
     * Time the companion list was last non-empty; it picks between the 2 s and the 15 s poll
     * interval.
     */
    private var lastCompSeen = 0L
    private var lastShotUpload = 0L
    /**
     * Armed together with shotHazard in checkHazards and cleared together in approachShots; only
     * one plan is active at a time.
     */
    private var shotPlan: com.elrevia.oscardrive.logic.ShotPlan? = null
    private var shotHazard: Hazard? = null
    /**
     * trip.active as it was on the previous fix, used to detect the edge where a trip starts;
     * tripEnded sets it back to false.
     */
    private var wasTripActive = false

    // per-trip driving behavior
    private var tripSpeedingN = 0
    /**
     * Number of speed violations that ended during the current trip and their total duration in
     * seconds; both feed TripBehavior when the trip ends.
     */
    private var tripSpeedingS = 0

    /**
     * lastNotify limits status-notification rebuilds to one every 2 s, and lastNightCheck limits
     * the theme check to one per minute.
     */
    private var lastNotify = 0L
    private var lastNightCheck = 0L

    override fun onCreate() {
        super.onCreate()
        // Only sets up helpers and singletons; GPS and the tick wait for onStartCommand, because a
        // start may carry only a stop or a command.
        CrashLog.install(this); prefs = Prefs(this); db = Db.get(this)
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        Speaker.init(this); Guard.init(this); Oscar.init(this)
    }

    /**
     * Order matters: a stop always wins, refresh and record act only on a running service, and any
     * other start while running just republishes. A record or refresh intent that reaches a
     * stopped service falls through to the permission check and, if fine location is granted, to a
     * full start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent?.action == ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            intent?.action == ACTION_REFRESH_FGS && State.running -> {
                // Re-promote to foreground with the currently granted types.
                startInForeground()
                return START_STICKY
            }
            intent?.action == ACTION_RECORD && State.running -> {
                // Records for 20 seconds when the intent has no sec extra.
                Guard.record(intent!!.getIntExtra("sec", 20), "manual")
                return START_STICKY
            }
            State.running -> {
                // Already running — don't touch GPS/loop state, just refresh
                // the listener and the status notification.
                publish()
                return START_STICKY
            }
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Promotion has to come first, because a service started with startForegroundService must
        // call startForeground promptly or the system stops it.
        startInForeground()
        // Set before GPS and the tick start, so any later start command takes the already-running
        // branch instead of starting a second loop.
        State.running = true
        State.limitKmh = prefs.limit
        // Forces the first checkHazards call to load hazards from the database.
        State.hazardsDirty = true
        // No fix exists yet, so updateNight falls back to the last position saved in prefs.
        updateNight(System.currentTimeMillis())
        recoverParking()
        startGps()
        HazardSync.syncSoon(this, pull = true)
        watchNetwork()
        Guard.onBoot()
        // Gentle greeting so the boot doesn't feel wordless.
        val hr = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Hours 4 through 14 inclusive count as morning; for example 14:59 gives the morning line
        // and 15:00 the evening one.
        if (hr in 4..14) Oscar.say("startup_morning", kind = SpeechKind.CHATTER)
        else Oscar.say("startup_evening", kind = SpeechKind.CHATTER)
        // Starts the loop; tick reposts itself at the end of every run.
        main.post(tick)
        return START_STICKY
    }

    /**
     * Unregisters the network callback, clears State and removes location updates before the final
     * flush, so no new fix or tick can arrive while the trip is being closed.
     */
    override fun onDestroy() {
        (netCb as? ConnectivityManager.NetworkCallback)?.let { try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCb = null
        State.running = false; State.speedKmh = null; State.over = false
        // Drops the pending tick and any posted companion results or delayed syncs.
        main.removeCallbacksAndMessages(null)
        try { lm.removeUpdates(gpsListener) } catch (_: Exception) {}
        try { lm.removeUpdates(netListener) } catch (_: Exception) {}
        // gnssCb is set only after registration succeeded, so only a registered callback is
        // unregistered here.
        @Suppress("DEPRECATION")
        (gnssCb as? GnssStatus.Callback)?.let { try { lm.unregisterGnssStatusCallback(it) } catch (_: Exception) {} }
        // flush any open trip / violation before dying
        handleSpeed(speed.onTick(Long.MAX_VALUE / 2))
        // forceEnd yields a summary only when a trip is open, and that summary is saved and scored
        // like any other trip.
        trip.forceEnd()?.let { tripEnded(it) }
        // The screens are told, but the status notification is not posted again while the service
        // goes.
        syncTrip(); State.listener?.invoke()
        compIo.shutdownNow()
        super.onDestroy()
    }

    // ── GPS ───────────────────────────────────────────────────────────

    /** Receives GPS fixes and provider on/off changes. */
    private val gpsListener = object : LocationListener {
        // Requested with a 0 ms interval and 0 m distance, so every GPS fix reaches onLocation on
        // the main looper.
        override fun onLocationChanged(loc: Location) = onLocation(loc)
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        // Only changes are reported here, which is why startGps reads the enabled state once at
        // start.
        override fun onProviderEnabled(p: String) { State.gpsEnabled = true; publish() }
        override fun onProviderDisabled(p: String) { State.gpsEnabled = false; publish() }
    }

    /** Coarse network-location fallback for spots without GPS. */
    @Volatile private var netLoc: Location? = null
    /**
     * Written by netListener on the main looper; netMs is the wall-clock time of arrival, not the
     * fix's own time, so it compares directly with lastGpsMs.
     */
    @Volatile private var netMs: Long? = null
    private val netListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) { netLoc = loc; netMs = System.currentTimeMillis() }
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }
    /**
     * Held only so onDestroy can unregister the callback, cast back with as?.
     */
    private var gnssCb: Any? = null
    /**
     * Wall-clock time of the last GPS fix, 0 until the first one; every GPS-staleness check here
     * compares against it.
     */
    private var lastGpsMs = 0L
    private var lastFixSaved = 0L
    private var lastPlaceCheck = 0L
    private var lastRemCheck = 0L
    /**
     * gpsAnnounced and lostAnnounced switch each other: gps_ready is spoken once per acquisition
     * and gps_lost once per loss.
     */
    private var gpsAnnounced = false
    private var lostAnnounced = false

    @SuppressLint("MissingPermission")
    private fun startGps() {
        // Read once here, because the listener reports only later changes.
        State.gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

        // Warm-start hints: fewer seconds to first fix.
        for (c in listOf("force_time_injection", "force_xtra_injection", "force_psds_injection"))
            // Each assistance command is a hint and is sent independently; a failure just skips
            // that one.
            try { lm.sendExtraCommand(LocationManager.GPS_PROVIDER, c, null) } catch (_: Exception) {}

        try {
            // Delivered on the main looper, so onLocation never runs at the same time as the tick.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper())
        } catch (_: Exception) {}

        // Only requested when the device has a network provider, at most every 10 s; it feeds
        // useApprox.
        if (lm.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10_000L, 0f, netListener, Looper.getMainLooper())
            } catch (_: Exception) {}
        }

        // Counts only satellites that were used in the fix, not every satellite in view.
        @Suppress("DEPRECATION")
        val cb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                var used = 0
                for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) used++
                State.satsUsed = used
            }
        }
        try { lm.registerGnssStatusCallback(cb, main); gnssCb = cb } catch (_: Exception) {}
    }

    /** Fall back to coarse location only after GPS has been silent a while. */
    private fun useApprox(nowMs: Long) {
        // Uses the latest network fix when ApproxLocation allows it given how old the GPS and
        // network fixes are. Otherwise it leaves approx mode and clears the position once GPS has
        // been silent more than 20 s. Before any GPS fix lastGpsMs is 0, so the gap is huge and
        // the position is cleared.
        val net = netLoc
        if (net != null && ApproxLocation.useNetwork(nowMs, lastGpsMs, netMs)) {
            State.approx = true
            State.lat = net.latitude; State.lng = net.longitude
            State.accuracyM = if (net.hasAccuracy()) net.accuracy else null
        } else if (State.approx) {
            State.approx = false
            if (nowMs - lastGpsMs > 20_000) { State.lat = null; State.lng = null; State.accuracyM = null }
        }
    }

    /**
     * Fix pipeline: stamp the time, smooth speed, update the trip and harsh-event detectors,
     * publish UI state, save the position, then run hazards, shots, reminders and the dashcam
     * hook. Speed must come first because every later step uses the smoothed value.
     */
    private fun onLocation(loc: Location) {
        val nowMs = System.currentTimeMillis()
        // Stamped before anything reads it, so fusedNow and useApprox see this fix as live.
        lastGpsMs = nowMs
        State.approx = false
        val acc = if (loc.hasAccuracy()) loc.accuracy else null
        // GPS stats get every raw fix before any accuracy filter below.
        State.gpsStats.add(nowMs, acc) // diagnostics — sees every fix, incl. noise

        // Speed — single smoothing path.
        State.limitKmh = prefs.limit
        handleSpeed(speed.onFix(
            SpeedLogic.Fix(
                timeMs = nowMs,
                speedMps = if (loc.hasSpeed()) loc.speed else null,
                lat = loc.latitude, lng = loc.longitude, accuracyM = acc,
                speedAccMps = if (Build.VERSION.SDK_INT >= 26 && loc.hasSpeedAccuracy())
                    loc.speedAccuracyMetersPerSecond else null
            ),
            limitKmh = State.limitKmh
        ))
        // Smoothed speed from SpeedLogic, not the raw Location speed; it may be null, and later
        // steps treat null as 0.
        val kmh = speed.speedKmh

        trip.onFix(nowMs, loc.latitude, loc.longitude, kmh, acc,
            if (loc.hasBearing()) loc.bearing else null)

        // Per-trip behavior: harsh events only count inside an active trip.
        if (trip.active && !wasTripActive) {
            // Resets the counters on the false-to-true edge; for example, the first fix of a new
            // trip clears the harsh counts and speeding totals left over from before.
            harsh.reset(); tripSpeedingN = 0; tripSpeedingS = 0
        }
        wasTripActive = trip.active
        // Harsh braking and acceleration are only counted during a trip, so idle fixes add nothing
        // to the score.
        if (trip.active) harsh.onFix(nowMs, kmh, acc)

        // ── UI state ──
        State.speedKmh = kmh
        State.over = speed.inViolation
        // Fires on the first non-null speed after start or after a loss, and re-arms the gps_lost
        // line.
        if (!gpsAnnounced && kmh != null) {
            gpsAnnounced = true; lostAnnounced = false
            Oscar.say("gps_ready", kind = SpeechKind.CHATTER)
        }
        State.headingDeg = trip.headingDeg
        State.lat = loc.latitude; State.lng = loc.longitude; State.accuracyM = acc
        State.altitudeM = if (loc.hasAltitude()) loc.altitude else null
        State.vAccM = if (Build.VERSION.SDK_INT >= 26 && loc.hasVerticalAccuracy())
            loc.verticalAccuracyMeters else null
        // Only fixes of 50 m or better replace the saved last position, which updateNight uses
        // when no live fix exists.
        if (acc != null && acc <= 50f) { prefs.lastLat = loc.latitude; prefs.lastLng = loc.longitude }

        // Persist best-effort last fix (recovery + process-death resilience).
        if (acc != null && acc <= 100f && nowMs - lastFixSaved > 10_000) {
            // Saved at most every 10 s and only at 100 m accuracy or better; recoverParking reads
            // it after a restart.
            lastFixSaved = nowMs
            prefs.saveLastFix(loc.latitude, loc.longitude, acc, nowMs)
        }

        // Road alerts + shot-on-approach + place reminders
        checkHazards(nowMs, kmh ?: 0f)
        // The hazard check above gets 0 km/h when speed is unknown; approachShots is also where
        // shots pending upload get pushed.
        approachShots(nowMs, loc.latitude, loc.longitude)
        // Place reminders are checked at most every 15 s, while time-only checks run from the
        // tick.
        if (nowMs - lastPlaceCheck > 15_000) {
            lastPlaceCheck = nowMs
            checkReminders(nowMs, loc.latitude, loc.longitude)
        }

        Guard.onLocation(loc, kmh ?: 0f)
        // Trip fields are copied into State before publish, so the listener sees one consistent
        // update.
        syncTrip()
        publish()
    }

    // ── Speed events ──────────────────────────────────────────────────

    private fun handleSpeed(events: List<SpeedLogic.Event>) {
        // Applies the events from SpeedLogic in order. Alerts are spoken only when enabled, with
        // one wording for the first alert and a shorter one for repeats. Every ended violation is
        // stored whatever the trip state.
        for (event in events) {
            when (event) {
                is SpeedLogic.Event.Alert -> {
                    if (prefs.speedAlerts) {
                        val msg = if (event.first) "انتبه. السرعة ${event.speedKmh}. الحد ${event.limitKmh}"
                        else "هدّى السرعة. ${event.speedKmh}"
                        Speaker.say(msg, beep = true, kind = SpeechKind.SAFETY)
                    }
                }
                is SpeedLogic.Event.ViolationEnded -> {
                    val v = event.v
                    db.addSpeeding(v.startedAtMs, v.endedAtMs, v.maxSpeedKmh, v.limitKmh, v.durationS,
                        v.lat, v.lng)
                    // Counts toward the trip score only when a trip is running; a violation that
                    // ends between trips is still stored but not scored.
                    if (trip.active) {
                        tripSpeedingN++
                        tripSpeedingS += v.durationS
                    }
                }
            }
        }
    }

    // ── Ticker (1 Hz) ─────────────────────────────────────────────────

    private val tick = object : Runnable {
        // Runs on the main looper once per second. Speed staleness is handled before
        // State.speedKmh is copied, and useApprox runs after it, so coarse position never hides
        // the stopped state.
        override fun run() {
            val nowMs = System.currentTimeMillis()

            // Speed: staleness-based stop detection.
            handleSpeed(speed.onTick(nowMs))
            // Periodic hazard sync, every 10 minutes.
            if (nowMs - lastHazardSync > 600_000) { lastHazardSync = nowMs; HazardSync.syncSoon(this@DriveService) }

            // Companions — positions of the other linked phones.
            pollCompanions(nowMs)
            // The trip may end on a tick without movement.
            trip.onTick(nowMs)?.let { tripEnded(it) }
            // Copied here too, because with no new fixes onLocation does not run and only onTick
            // can clear the speed and end the violation.
            State.speedKmh = speed.speedKmh
            State.over = speed.inViolation
            useApprox(nowMs)
            // GPS went silent for a while → one calm line (then re-arms on recovery).
            if (gpsAnnounced && speed.speedKmh == null && trip.active && !lostAnnounced) {
                // Only spoken when GPS was announced, speed has gone null and a trip is running;
                // it then re-arms gps_ready.
                lostAnnounced = true; gpsAnnounced = false
                Oscar.say("gps_lost", kind = SpeechKind.INFO)
            }

            // Wellness: break reminder, fed with whether we're moving.
            val moving = (speed.speedKmh ?: 0f) >= 3f
            // The interval is read again every tick, so a changed preference applies at once.
            wellness.everyMin = prefs.breakMin
            wellness.onTick(nowMs, moving)?.let { id ->
                val msg = Wellness.message(id)
                showBanner("☕ $msg", "break", 20_000)
                Speaker.say(msg, beep = true, kind = SpeechKind.INFO)
            }

            State.drivingMin = wellness.drivenMinutes(nowMs)
            syncTrip()

            if (nowMs - lastNightCheck > 60_000) { lastNightCheck = nowMs; updateNight(nowMs) }
            // Dashcam housekeeping
            Guard.tick()

            // Quick timer completion
            val te = State.timerEndMs
            // 0 means no timer is set and a future time is skipped; the timer fires once because
            // it is reset to 0 right away.
            if (te in 1..nowMs) {
                State.timerEndMs = 0L
                showBanner("⏰ المؤقّت خلص", "break", 15_000)
                Speaker.say("المؤقّت خلص", beep = true, kind = SpeechKind.INFO)
            }

            // Best-effort time-based reminder firing while a session runs
            if (nowMs - lastRemCheck > 5000) { lastRemCheck = nowMs; checkReminders(nowMs, null, null) }

            Speaker.flushWaiting()
            // Removes an expired banner; showBanner sets the expiry time.
            if (State.banner != null && nowMs > State.bannerUntil) State.banner = null
            publish()
            // Reposted after the work is done, so the period is one second plus the run time.
            main.postDelayed(this, 1000)
        }
    }

    // ── Companion GPS — other linked phones ───────────────────────────

    private fun pollCompanions(nowMs: Long) {
        // Diagnostics header: what's feeding position right now.
        val selfOk = State.lat != null && !State.approx
        // Without a token, or before any result, the header is the own-GPS-only summary; later it
        // is rebuilt from each companion result.
        if (prefs.deviceToken == null || State.gpsSources.isEmpty()) {
            State.gpsSources = CompanionTracker.summary(State.companions, selfOk)
        }

        val token = prefs.deviceToken ?: return
        // Poll faster while companions were seen in the last minute.
        val interval = if (nowMs - lastCompSeen < 60_000) 2_000L else 15_000L
        // Polls every 2 s while companions were seen in the last minute, otherwise every 15 s; for
        // example, last seen 30 s ago gives 2 s and 90 s ago gives 15 s.
        if (compBusy || nowMs - lastCompPoll < interval) return
        lastCompPoll = nowMs; compBusy = true
        compIo.execute {
            // Runs on the executor thread. Any Throwable becomes null, which only clears compBusy
            // and keeps the previous companions.
            val fixes = try {
                val body = Cloud.companions(token)
                // An inbox flag starts a hazard sync, posted to main like the rest of the
                // service's work.
                if (body.optBoolean("inbox")) main.post { HazardSync.syncSoon(this@DriveService) }
                // Missing fields get defaults: label falls back to a fixed text and accuracy to 50
                // m, while a JSON null speed or heading becomes null.
                val arr = body.optJSONArray("devices")
                (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                    arr!!.optJSONObject(i)?.let { o ->
                        CompanionFix(
                            id = o.optLong("id"),
                            label = o.optString("label", "موبايل"),
                            lat = o.optDouble("lat"), lng = o.optDouble("lng"),
                            accM = o.optDouble("acc", 50.0).toFloat(),
                            speedMs = if (o.isNull("speed")) null else o.optDouble("speed").toFloat(),
                            headingDeg = if (o.isNull("heading")) null else o.optDouble("heading").toFloat(),
                            ageMs = o.optLong("ageMs")
                        )
                    }
                }
            } catch (_: Throwable) { null }
            // Posted to main so compTracker and State are only touched on the main thread.
            main.post {
                compBusy = false
                if (fixes == null || compIo.isShutdown) return@post
                // An empty list still replaces State.companions, but it does not refresh
                // lastCompSeen, so polling drops back to 15 s after a minute.
                if (fixes.isNotEmpty()) lastCompSeen = System.currentTimeMillis()
                // Own position is withheld during approx mode, so the tracker compares only
                // against real GPS.
                val statuses = compTracker.update(
                    fixes,
                    if (State.approx) null else State.lat,
                    if (State.approx) null else State.lng,
                    State.accuracyM, State.speedKmh, State.headingDeg
                )
                State.companions = statuses
                val header = CompanionTracker.summary(statuses, State.lat != null && !State.approx)
                // Trusted companions holding the floor → say so plainly.
                val floor = if (prefs.useCompanionGps && statuses.any { it.trusted } && State.posSource.isNotEmpty())
                    " · المكان من: ${State.posSource}" else ""
                // The source suffix appears only when companion GPS is enabled, a trusted
                // companion exists and checkHazards has set posSource.
                State.gpsSources = header + floor
                val now2 = System.currentTimeMillis()
                // If our own GPS is stale, let the most accurate trusted peer
                // feed the road-alert proximity engine.
                if (prefs.useCompanionGps && now2 - lastGpsMs > 5_000) {
                    // When own GPS is more than 5 s old, the proximity check runs on this result
                    // instead of waiting for a fix. It uses the speed of the most accurate trusted
                    // companion, while the position comes from fusedNow.
                    statuses.filter { it.trusted }.minByOrNull { it.accM }?.let { best ->
                        checkHazards(now2, best.kmh ?: 0f, fromPhone = true)
                    }
                }
            }
        }
    }

    // ── Actions ───────────────────────────────────────────────────────

    private fun checkHazards(nowMs: Long, kmh: Float, fromPhone: Boolean = false) {
        // Shared by own fixes and companion results; fromPhone turns off learning and own altitude
        // and takes the heading from the fused position.
        if (!prefs.hazardAlerts) return
        // Reloaded lazily, only when another part of the app flagged the table as changed.
        if (State.hazardsDirty) { hazards = db.hazards(); State.hazardsDirty = false }
        // One proximity engine; the source (own GPS or a trusted companion) only
        // decides WHOSE position feeds it.
        val fused = fusedNow() ?: return
        // With no fused position it returns before posSource is touched, so the last source stays
        // shown.
        State.posSource = fused.source
        val lat = fused.lat; val lng = fused.lng
        // Bearing learning needs a real GPS heading + our own recent speed — never
        // from a companion phone's position.
        val ownLat = if (fromPhone) null else State.lat
        // Null on the companion path, which turns both learning steps into empty lists.
        val ownLng = if (fromPhone) null else State.lng
        val learned = if (ownLat != null && ownLng != null)
            RoadMemory.learnBearing(hazards, ownLat, ownLng, trip.headingDeg, kmh, State.accuracyM)
        else emptyList()
        // Learn hazards' altitude from our own fix.
        val tagged = if (ownLat != null && ownLng != null)
            RoadMemory.learnAltitude(hazards, ownLat, ownLng, kmh, State.accuracyM, State.altitudeM)
        else emptyList()
        // Learned values are written, the cache is reloaded so this pass warns with them, and a
        // sync is requested.
        if (learned.isNotEmpty() || tagged.isNotEmpty()) {
            for ((id, b) in learned) db.setHazardBearing(id, b)
            for ((id, a) in tagged) { db.setHazardAltitude(id, a, State.accuracyM ?: 10f) }
            hazards = db.hazards()
            HazardSync.syncSoon(this) // crowdsource the taught direction/height
        }
        // The quiet-slow preference raises the minimum warning speed from 2 to 7 km/h.
        val minKmh = if (prefs.quietSlow) RoadMemory.QUIET_SLOW_KMH else RoadMemory.STOPPED_KMH
        // The companion path prefers the fused heading and falls back to the trip heading; the own
        // path always uses the trip heading.
        val heading = (if (fromPhone) fused.headingDeg else null) ?: trip.headingDeg
        // Never warn about the hazard you're standing on — you just (un)marked it.
        val eligible = RoadMemory.skipJustMarked(
            hazards, State.markedLat, State.markedLng, State.markedAt, nowMs)
        // Returns the hazard to warn about with its distance, or null; eligible excludes the
        // just-marked hazard.
        val w = RoadMemory.ahead(eligible, lat, lng, heading,
            kmh, nowMs, warned, minKmh,
            prefs.bumpWarnM.toDouble(), if (fromPhone) null else State.altitudeM, State.vAccM)
        // Diagnostics: log why nearby hazards got no alert, at most once a minute each.
        for (h in hazards) {
            // Explains only hazards within 60 m that got no warning this pass, at most once a
            // minute each; whyNot is told whether the hazard was removed by skipJustMarked.
            if (w?.first?.id == h.id) continue                       // the warned one
            if (Geo.distanceM(lat, lng, h.lat, h.lng) > RoadMemory.DIAG_M) continue
            if (nowMs - (whyLogged[h.id] ?: 0L) < 60_000) continue   // re-explain ≤ 1/min
            val why = RoadMemory.whyNot(h, lat, lng, heading, kmh, nowMs,
                warned, minKmh, prefs.bumpWarnM.toDouble(),
                if (fromPhone) null else State.altitudeM, State.vAccM,
                justMarked = h !in eligible) ?: continue
            whyLogged[h.id] = nowMs
            NoAlertLog.add("${clockOf(nowMs)} ${h.type.emoji} ${h.type.ar} على ${Geo.distanceM(lat, lng, h.lat, h.lng).toInt()} م: $why")
        }
        if (w != null) {
            // The key depends on the hazard, its distance and the speed, and this same map is
            // passed back into ahead and whyNot.
            warned[RoadMemory.warnKey(w.first, w.second.toDouble(), kmh)] = nowMs
            val dist = w.second.toDouble()
            val text = RoadMemory.warning(w.first, dist)
            showBanner("${w.first.type.emoji} $text", "hazard", 8_000)
            RoadMemory.warningParts(w.first, dist).let { (p, t) ->
                Oscar.sayWarning(p, t, text)
            }
            // Auto-shots: arm a shot plan for this warned hazard.
            if (prefs.autoShots && ShotPlan.wants(w.first.type) && shotPlan == null) {
                // Armed only for hazard types ShotPlan wants and only while no plan is running, so
                // a second warning cannot replace an active plan.
                shotPlan = ShotPlan(w.first.id, nowMs)
                shotHazard = w.first
            }
        }
    }

    /** Fused position for proximity: own GPS when live, plus companions when enabled. */
    private fun fusedNow(): CompanionTracker.Companion.Fused? {
        // Own GPS counts as live for 5 s after a fix and never in approx mode; for example, a fix
        // 6 s old leaves only companions, and only when companion GPS is enabled.
        val ownLive = System.currentTimeMillis() - lastGpsMs < SpeedLogic.STALE_MS && !State.approx
        return CompanionTracker.fuse(
            if (ownLive) State.lat else null,
            if (ownLive) State.lng else null,
            State.accuracyM,
            if (prefs.useCompanionGps) State.companions else emptyList()
        )
    }

    // ── Approach shots + reminders ────────────────────────────────────

    private fun approachShots(nowMs: Long, lat: Double, lng: Double) {
        // Opportunistic upload, at most every 5 min.
        if (nowMs - lastShotUpload > 300_000) {
            // Uploads run at most every 5 minutes whether or not a plan is armed.
            lastShotUpload = nowMs
            Shots.uploadSoon(this)
        }
        val plan = shotPlan ?: return
        // A plan without its hazard is dropped; otherwise every fix feeds the distance, and the
        // plan decides when to shoot and when it is done.
        val hz = shotHazard ?: run { shotPlan = null; return }
        val d = Geo.distanceM(lat, lng, hz.lat, hz.lng)
        if (plan.onDistance(d, nowMs)) Shots.take(this, "bump_approach", hz, d)
        if (plan.done) { shotPlan = null; shotHazard = null }
    }

    private fun checkReminders(nowMs: Long, lat: Double?, lng: Double?) {
        // A database failure skips this round silently, and the next check tries again.
        val all = try {
            db.notes("remind", false).map { it.reminder() }
        } catch (_: Exception) { return }
        if (all.isEmpty()) return
        val timed = Reminders.dueByTime(all, nowMs)
        val placed = if (lat != null && lng != null)
            Reminders.dueByPlace(all, lat, lng) else emptyList()
        // A reminder due by both time and place fires once; it is marked done before it is
        // announced, so the next check does not fire it again.
        val due = (timed + placed).distinctBy { it.id }
        for (r in due) {
            db.setNoteDone(r.id)
            showBanner("🔔 ${r.text}", "break", 20_000)
            Speaker.say("فكّرتك: ${r.text}", beep = true, kind = SpeechKind.INFO)
        }
    }

    private fun tripEnded(s: TripLogic.Summary) {
        // Builds the behavior metrics from the harsh counters and speeding totals, scores and
        // stores the trip, then resets the counters for the next one.
        val metrics = TripBehavior(
            km = s.distanceM / 1000.0,
            brakes = harsh.brakes,
            accels = harsh.accels,
            speedingN = tripSpeedingN,
            speedingS = tripSpeedingS
        )
        val score = DrivingScore.grade(metrics)
        db.addTrip(s, metrics, score.score)
        // reset per-trip behavior counters
        harsh.reset(); tripSpeedingN = 0; tripSpeedingS = 0; wasTripActive = false

        // Each follow-up is optional. Parking records the trip's end position, with accuracy only
        // when it did not come from a network fix, and the odometer rounded down to whole km.
        if (prefs.tripScore) showBanner("🎯 ${DrivingScore.summary(metrics)}", "break", 25_000)
        if (prefs.autoOdo) prefs.addOdoGps(s.distanceM / 1000.0)
        if (prefs.autoPark) db.park(s.endLat, s.endLng, if (!State.approx) State.accuracyM else null,
            prefs.odoKm.toInt())
    }

    private fun recoverParking() {
        if (!prefs.autoPark) return
        // Checks the saved last fix against the newest parking spot; when Parking.recover returns
        // a spot, it is stored with that spot's own time.
        val spot = db.parkings().firstOrNull()?.spot()
        Parking.recover(prefs.lastFix(), spot)?.let {
            db.park(it.lat, it.lng, it.accuracyM, it.odoKm, it.timeMs)
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private fun syncTrip() {
        // Copies trip progress into State for the UI; moving time is truncated to whole seconds.
        State.tripActive = trip.active
        State.tripKm = trip.distanceM / 1000.0
        State.tripMovingS = trip.movingMs / 1000
        State.tripStartMs = trip.startMs
        State.tripAvgKmh = trip.avgKmh
    }

    private fun updateNight(nowMs: Long) {
        // Without a live fix the position saved in prefs is used.
        val la = State.lat ?: prefs.lastLat
        val lo = State.lng ?: prefs.lastLng
        // Theme 1 forces day and 2 forces night; otherwise 0,0 is treated as no known position and
        // the hour of day decides.
        State.night = when (prefs.theme) {
            1 -> false; 2 -> true
            else -> if (la == 0.0 && lo == 0.0) SunTimes.isNightByClock(
                java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
            ) else SunTimes.isNight(la, lo, nowMs)
        }
    }

    private fun showBanner(text: String, kind: String, ms: Long) {
        // Any new banner replaces the current one and restarts its timer.
        State.banner = text; State.bannerKind = kind
        State.bannerUntil = System.currentTimeMillis() + ms
        // No app on screen right now → also pop a heads-up notification.
        if (State.screens <= 0) alertHeadsUp(text, ms)
    }

    /** Phone-in-pocket alerts: a brief heads-up notification carrying the warning. */
    private fun alertHeadsUp(text: String, ms: Long) {
        // Creates the high-importance alert channel on first use, with no sound or vibration. Each
        // alert replaces the previous one under ALERT_ID, expires after ms on API 26+ and uses
        // high priority below 26; any failure is ignored.
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(ALERT_CHANNEL) == null)
                nm.createNotificationChannel(NotificationChannel(
                    ALERT_CHANNEL, "تنبيهات الطريق", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null); enableVibration(false) })
            // Request code 1 keeps this PendingIntent separate from the status notification's,
            // which uses 0.
            val open = android.app.PendingIntent.getActivity(this, 1,
                Intent(this, MainActivity::class.java),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
            val n = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, ALERT_CHANNEL)
                     .setTimeoutAfter(ms) else Notification.Builder(this)).apply {
                if (Build.VERSION.SDK_INT < 26) @Suppress("DEPRECATION") setPriority(Notification.PRIORITY_HIGH)
            }
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("Oscar Drive")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            nm.notify(ALERT_ID, n)
        } catch (_: Exception) {}
    }

    private fun publish() {
        // The UI listener is called on every publish, but the notification is rebuilt at most
        // every 2 s; for example, calls at 0, 1.5 and 2.1 s rebuild it at 0 and 2.1 s, since
        // lastNotify starts at 0.
        State.listener?.invoke()
        val now = System.currentTimeMillis()
        if (now - lastNotify > 2000) { lastNotify = now; notifyStatus() }
    }

    /** The one rich status notification used both initially and on updates. */
    private fun notification(): Notification {
        // Used both by startForeground and by notifyStatus; a low-importance, ongoing, alert-once
        // notification showing speed and trip km, or a searching text while speed is null.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Oscar Drive", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = State.speedKmh?.let { "${it.toInt()} كم/س · الرحلة ${"%.1f".format(State.tripKm)} كم" }
            ?: "بيدوّر على GPS…"
        return (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Oscar Drive — الحد ${State.limitKmh}")
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    /** Promote to foreground, including `camera` only once that permission exists;
     *  otherwise (or if that fails) location-only. */
    private fun startInForeground() {
        // The camera type is tried only on API 30+ with the permission; any failure falls back to
        // location only.
        if (Build.VERSION.SDK_INT >= 30 && Guard.cam.permitted()) {
            try {
                startForeground(
                    NOTIF_ID, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                )
                return
            } catch (_: Exception) { /* fall through to location-only */ }
        }
        // API 29+ takes an explicit location type; older versions take none.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, notification())
    }

    private fun notifyStatus() {
        // Same id as the foreground notification, so this replaces its content in place.
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification())
        } catch (_: Exception) {}
    }

    /**
     * Started-only service; the UI reads State instead of binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ── State shared with the UI via a single listener ──

    object State {
        /**
         * State is a process-wide singleton; fields are volatile so the UI thread sees writes from
         * the main-looper code.
         */
        @Volatile var running = false
        @Volatile var limitKmh = 90
        @Volatile var speedKmh: Float? = null
        @Volatile var headingDeg: Float? = null
        @Volatile var over = false
        @Volatile var lat: Double? = null
        @Volatile var lng: Double? = null
        @Volatile var accuracyM: Float? = null
        @Volatile var altitudeM: Double? = null
        @Volatile var vAccM: Float? = null
        /** GPS quality diagnostics — fed every real fix. */
        val gpsStats = GpsStats()
        @Volatile var satsUsed = 0
        @Volatile var gpsEnabled = true
        @Volatile var gpsSources = ""   // diagnostics: what's currently feeding position
        @Volatile var posSource = ""    // who's feeding PROXIMITY right now
        @Volatile var companions: List<com.elrevia.oscardrive.logic.CompanionTracker.Status> = emptyList()
        @Volatile var markedLat: Double? = null
        @Volatile var markedLng: Double? = null
        @Volatile var markedAt = 0L
        @Volatile var tripActive = false
        @Volatile var tripKm = 0.0
        @Volatile var tripMovingS = 0L
        @Volatile var tripStartMs = 0L
        @Volatile var tripAvgKmh = 0f
        @Volatile var drivingMin = 0
        @Volatile var night = false
        /**
         * Screen count kept by the UI; zero or less sends banners to heads-up notifications.
         */
        @Volatile var screens = 0
        /**
         * True while position comes from the network provider instead of GPS; the proximity,
         * companion and parking code then ignores own accuracy and position.
         */
        @Volatile var approx = false
        /** Banner category, e.g. "break" or "hazard". */
        @Volatile var bannerKind = ""
        @Volatile var banner: String? = null
        @Volatile var bannerUntil = 0L
        /** Quick timer / stopwatch */
        @Volatile var timerEndMs = 0L
        @Volatile var swStartMs = 0L
        @Volatile var swAccumMs = 0L
        @Volatile var navActive = false
        /** Set when the hazard list must be reloaded from the DB. */
        @Volatile var hazardsDirty = true
        /**
         * Called by publish on the main thread; the UI sets it.
         */
        var listener: (() -> Unit)? = null
    }

    /**
     * start uses startForegroundService on API 26+, which is why onStartCommand calls
     * startInForeground first.
     */
    companion object {
        const val ACTION_STOP = "com.elrevia.oscardrive.STOP"
        const val ACTION_RECORD = "com.elrevia.oscardrive.RECORD"
        /** Re-promote to foreground so newly granted perms (camera) take effect. */
        const val ACTION_REFRESH_FGS = "com.elrevia.oscardrive.REFRESH_FGS"
        private const val CHANNEL = "drive"
        private const val ALERT_CHANNEL = "road_alerts"
        private const val NOTIF_ID = 17
        private const val ALERT_ID = 18

        fun start(ctx: Context) {
            val i = Intent(ctx, DriveService::class.java)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }
        /**
         * The stop goes through onStartCommand, which calls stopSelf and then onDestroy does the
         * cleanup.
         */
        fun stop(ctx: Context) { ctx.startService(Intent(ctx, DriveService::class.java).setAction(ACTION_STOP)) }
        /** Lightweight command to an already-running service. */
        fun send(ctx: Context, action: String, sec: Int = 0) {
            // Any exception from startService is swallowed, so the command is simply lost when the
            // service cannot be started.
            try {
                ctx.startService(Intent(ctx, DriveService::class.java).setAction(action).putExtra("sec", sec))
            } catch (_: Exception) {}
        }
    }

    /**
     * Locale.US keeps the digits ASCII; a new formatter is made on each call.
     */
    private fun clockOf(ms: Long) = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(java.util.Date(ms))

    // network-change recovery: sync hazards shortly after a network becomes available
    private var netCb: Any? = null
    /**
     * Registers once; onAvailable runs off the main thread, so it posts a hazard sync to main 3 s
     * later. A failed registration leaves netCb null.
     */
    private fun watchNetwork() {
        if (netCb != null) return
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    main.postDelayed({ HazardSync.syncSoon(this@DriveService) }, 3000)
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
        } catch (_: Exception) {}
    }
}
