/*
 * Drives the security logic and ships its output to the server. Boot, GPS fixes, ticks and PIN
 * results go into SecurityLogic, and the events it returns are stored in Db with a fresh UUID. An
 * armed-move event can start a camera clip. Pending track points, events and clips are uploaded in
 * batches on one background thread, and the server's arm state is copied back. init must run
 * before anything else touches the lateinit fields. The syncing, lastError and lastReport fields
 * are shared between the main thread and the io thread.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.elrevia.oscardrive.logic.Pin
import com.elrevia.oscardrive.logic.SecurityLogic
import com.elrevia.oscardrive.logic.SpeechKind
import com.elrevia.oscardrive.logic.TrackPolicy
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * يشغّل المنطق [SecurityLogic]، يكتب الأحداث والمسار، يشغّل التسجيل، ويرفع المسار
 * والأحداث والمقاطع للسيرفر.
 */
object Guard {

    val logic = SecurityLogic()
    lateinit var cam: CamRecorder
        private set
    private lateinit var db: Db
    private lateinit var prefs: Prefs
    private lateinit var app: Context
    private var inited = false

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs both syncSoon and pairCode network work, so the two never run at the
     * same time and a pair-code request waits behind a running sync.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because syncSoon sets it on the calling thread and the io thread clears it.
     */
    @Volatile private var syncing = false
    private var lastSyncTry = 0L
    private const val SYNC_EVERY_MS = 30_000L

    /** بيتنادى لما الحالة أو الأحداث تتغير */
    var listener: (() -> Unit)? = null

    val on: Boolean get() = inited && prefs.securityOn

    /** فرق الساعة بين الـGPS والموبايل — لكل التوقيتات */
    @Volatile private var clockOffset = 0L
    /**
     * Every timestamp uses the phone clock shifted by the last GPS offset; for example, if GPS
     * time is 1500 ms ahead, then clockOffset is 1500 and now() is the phone time plus 1500.
     */
    fun now(): Long = System.currentTimeMillis() + clockOffset

    fun init(ctx: Context) {
        // A second call returns at once, so the stored objects are created only once; the
        // application context is kept rather than the caller's context.
        if (inited) return
        app = ctx.applicationContext
        prefs = Prefs(app)
        db = Db.get(app)
        cam = CamRecorder(app)
        inited = true
    }

    // ---------------- خدمة المراقبة ----------------

    fun onBoot() {
        if (!on) return
        handle(logic.onBoot(now(), prefs.armed))
        syncSoon()
    }

    private var lastTrackMs = 0L

    fun onLocation(loc: Location, kmh: Float) {
        if (!on) return
        // الوقت بتاع الـGPS أدقّ: حدّث ساعتنا منه
        if (loc.time > 1_600_000_000_000) clockOffset = loc.time - System.currentTimeMillis()
        val acc = if (loc.hasAccuracy()) loc.accuracy else null
        val t = now()
        // lastTrackMs advances only when a point is actually stored, so a rejected inaccurate fix
        // does not restart the interval.
        val trackDue = TrackPolicy.due(lastTrackMs, t, kmh)
        // النقط اللى دقتها أسوأ من 100 متر مابتتسجلش فى المسار
        val accurateEnough = acc == null || acc <= 100f
        if (trackDue && accurateEnough) {
            db.addTrack(
                if (loc.time > 0) loc.time else t,
                loc.latitude, loc.longitude, kmh,
                if (loc.hasBearing()) loc.bearing else null, acc,
            )
            lastTrackMs = t
        }
        // The logic gets every fix, even ones too inaccurate or too soon for the track.
        handle(logic.onFix(t, loc.latitude, loc.longitude, kmh, acc))
    }

    fun tick() {
        if (!on) return
        handle(logic.tick(now()))
        // Uses the uncorrected phone clock, so sync is retried at most every 30 seconds from
        // ticks.
        if (System.currentTimeMillis() - lastSyncTry >= SYNC_EVERY_MS) syncSoon()
    }

    // ---------------- الـPIN ----------------

    fun pinSet(): Boolean = inited && prefs.pinHash != null

    fun setPin(pin: String): Boolean {
        if (!Pin.valid(pin)) return false
        prefs.pinHash = Pin.hash(pin, prefs.pinSalt)
        return true
    }

    fun checkPin(pin: String): Boolean {
        // With no PIN stored, every attempt fails.
        val h = prefs.pinHash ?: return false
        return Pin.hash(pin, prefs.pinSalt) == h
    }

    /** يتحقق من الـPIN ويشغّل الأحداث */
    fun tryPin(pin: String): Boolean {
        val ok = checkPin(pin)
        handle(logic.onPin(ok))
        return ok
    }

    /** الأرم اتغيّر من العربية: يتحفظ ويترفع للسيرفر */
    fun setArmedFromCar(v: Boolean) {
        prefs.armed = v
        // armPending makes the next syncOnce send this arm state with its base version; it is
        // cleared only after a successful sync.
        prefs.armPending = true
        handle(logic.setArmed(v, true))
        if (v) logic.onPin(true)
        syncSoon()
    }

    // ---------------- الأحداث ----------------

    private fun handle(evs: List<SecurityLogic.Event>) {
        if (evs.isEmpty()) return
        val st = DriveService.State
        evs.forEach { ev ->
            val uuid = UUID.randomUUID().toString()
            // When an event carries no position, the last position known to DriveService.State is
            // stored instead.
            db.addSecEvent(uuid, now(), ev.kind.key, ev.lat ?: st.lat, ev.lng ?: st.lng)
            when (ev.kind) {
                // An armed-move event starts a 30-second clip only when recordOnAlarm is enabled.
                SecurityLogic.Kind.ARMED_MOVE -> if (prefs.recordOnAlarm) record(30, "alarm")
                else -> {}
            }
        }
        listener?.invoke()
        syncSoon()
    }

    /**
     * يسجّل لقطة ويسجّل حدثها. done بيتنادى على الثريد الرئيسى بالخطأ (أو null).
     */
    fun record(seconds: Int, reason: String, done: ((String?) -> Unit)? = null) {
        // The time is taken before recording starts, so the clip and its event carry the start
        // time.
        val t = now()
        cam.record(seconds) { file, err ->
            // كل الكتابة على الثريد الرئيسى
            main.post {
                if (file != null) {
                    val uid = UUID.randomUUID().toString()
                    db.addClip(uid, t, file.absolutePath, seconds, file.length(), reason)
                    db.addSecEvent(UUID.randomUUID().toString(), t, "clip",
                        DriveService.State.lat, DriveService.State.lng,
                        JSONObject().put("reason", reason).toString())
                } else db.addSecEvent(UUID.randomUUID().toString(), t, "camera_error", null, null,
                    JSONObject().put("error", (err ?: "").take(200)).toString())
                listener?.invoke()
                done?.invoke(err)
                syncSoon()
            }
        }
    }

    // ---------------- الرفع للسيرفر ----------------

    fun syncSoon() {
        if (!on || syncing) return
        syncing = true
        lastSyncTry = System.currentTimeMillis()
        io.execute {
            // Any earlier error, including an HTTP one, counts as offline, so a success afterwards
            // announces that the network is back.
            val wasOffline = lastError != null
            var more = false
            try {
                more = syncOnce()
                if (wasOffline) netChange(false)   // رجع النت
            } catch (e: Cloud.HttpError) {
                lastError = "السيرفر رد ${e.code}"
                // A 401 clears the token so the next attempt registers again.
                if (e.code == 401) prefs.deviceToken = null
            } catch (e: java.io.IOException) {
                // The loss is announced only on the change from no error to offline.
                if (lastError == null) netChange(true)   // النت اتقطع
                lastError = "مفيش نت — البيانات محفوظة على الشاشة"
            } catch (e: Throwable) {
                lastError = "خطأ فى الإرسال: ${e.javaClass.simpleName}"
                com.elrevia.oscardrive.CrashLog.nonFatal(app, "Guard.sync", e)
            }
            // Every Throwable is caught above, so the flag is always cleared.
            syncing = false
            main.post { listener?.invoke() }
            // A full batch or a pending arm change means more may be waiting; for example, 2500
            // pending points take three syncs of 1000, 1000 and 500, and the last returns false.
            if (more) main.postDelayed({ syncSoon() }, 2000)
        }
    }

    private fun syncOnce(): Boolean {
        var token = prefs.deviceToken
        if (token == null) { token = Cloud.register("1.0.92"); prefs.deviceToken = token }
        val points = db.pendingTrack(BATCH)
        val events = db.unsentSecEvents()
        val clips = db.unsyncedClips()
        val body = JSONObject().put("app", "1.0.92")
            .put("points", JSONArray().apply {
                for (p in points) put(JSONObject().put("t", p.t).put("lat", p.lat).put("lng", p.lng)
                    .apply {
                        // Speed, heading and accuracy are left out when they are null.
                        p.s?.let { put("s", it) }; p.h?.let { put("h", it) }; p.a?.let { put("a", it) }
                    })
            })
            .put("events", JSONArray().apply {
                for (e in events) put(JSONObject().put("uuid", e.uuid).put("kind", e.kind).put("t", e.t)
                    .apply { e.lat?.let { put("lat", it) }; e.lng?.let { put("lng", it) } }
                    .put("detail", try { JSONObject(e.detail) } catch (_: Exception) { JSONObject() }))
            })
            .put("clips", JSONArray().apply {
                for (c in clips) put(JSONObject().put("uuid", c.uuid).put("t", c.t)
                    .put("sec", c.sec).put("bytes", c.bytes).put("reason", c.reason))
            })
        // التقرير بيترفع بس لما يتغير
        val reportJson = try { CarReport.json(app).toString() } catch (_: Exception) { null }
        // The report is sent only when its JSON differs from the last one the server accepted.
        if (reportJson != null && reportJson != lastReport) {
            body.put("report", JSONObject(reportJson))
        }
        val sentArmed = prefs.armed
        if (prefs.armPending) {
            body.put("arm", JSONObject().put("armed", sentArmed).put("baseVer", prefs.armedVer))
        }

        // If this call throws, nothing below runs: no points are dropped, nothing is marked sent,
        // and the same data goes out on the next try.
        val resp = Cloud.sync(token!!, body)
        // أكدّ اللى اتبعت فعلاً
        points.lastOrNull()?.let { db.dropTrackUpTo(it.id) }
        db.markSecSent(events.map { it.id })
        db.markClipsSynced(clips.map { it.id })
        reportJson?.let { lastReport = it }

        // استقبل حالة الأرم من السيرفر
        val serverArmed = resp.optBoolean("armed", prefs.armed)
        prefs.armedVer = resp.optInt("armedVer", prefs.armedVer)
        // An arm change the car made while this request was out stays pending and goes next.
        val armChanged = prefs.armed != sentArmed
        if (!armChanged) prefs.armPending = false
        resp.optString("name").takeIf { it.isNotBlank() }?.let { prefs.carName = it }
        // The check compares against both prefs and logic. The logic is updated on the main thread
        // with tellCar = false, so a server change is not echoed back to the car.
        if (!armChanged && (serverArmed != prefs.armed || serverArmed != logic.armed)) {
            prefs.armed = serverArmed
            main.post { logic.setArmed(serverArmed, tellCar = false); listener?.invoke() }
        }
        prefs.lastSyncMs = System.currentTimeMillis()
        lastError = null
        // Returns true when the batch was full or an arm change is still pending.
        return points.size >= BATCH || armChanged
    }

    @Volatile var lastError: String? = null
        private set
    /**
     * Returns 0 before init instead of touching db.
     */
    fun pendingPoints(): Long = if (inited) db.trackCount() else 0

    /**
     * Held only in memory, so the first sync after a restart sends the report again.
     */
    @Volatile private var lastReport: String? = null

    /** يجيب كود الربط من السيرفر؛ done بيتنادى على الثريد الرئيسى بالكود أو بالخطأ. */
    fun pairCode(done: (String?, String?) -> Unit) {
        io.execute {
            try {
                var token = prefs.deviceToken
                // Registers a device token first when none is stored, as syncOnce does.
                if (token == null) { token = Cloud.register("1.0.92"); prefs.deviceToken = token }
                val code = Cloud.pairCode(token)
                main.post { done(code, null) }
            } catch (e: Cloud.HttpError) {
                main.post { done(null, "السيرفر رد ${e.code} — جرّب تانى") }
            } catch (e: java.io.IOException) {
                main.post { done(null, "محتاج نت عشان كود الربط") }
            } catch (e: Throwable) {
                com.elrevia.oscardrive.CrashLog.nonFatal(app, "Guard.pairCode", e)
                main.post { done(null, "حصل خطأ: ${e.javaClass.simpleName}") }
            }
        }
    }

    /** يحكى إن النت رجع / اتقطع — بس مابيعيدش الكلام كتير (كل 10 دقايق على الأكتر) */
    private var lastNetSay = 0L
    private fun netChange(lost: Boolean) {
        val now = System.currentTimeMillis()
        // Announcements are at most once per 10 minutes; a suppressed change does not move
        // lastNetSay, so it does not extend the wait.
        if (now - lastNetSay < 10 * 60_000) return
        lastNetSay = now
        main.post { Oscar.say(if (lost) "net_lost" else "net_back", kind = SpeechKind.CHATTER) }
    }

    /**
     * The most track points sent in one request; a full batch also triggers the quick follow-up
     * sync.
     */
    private const val BATCH = 1000
}
