/*
 * Pushes locally stored hazard rows to the server in batches and merges the server's additions,
 * deletions and one-way changes back into the local database. All network work runs on one
 * single-thread executor. syncSoon coalesces overlapping requests and records the outcome in
 * lastError and lastOkMs. syncOnce registers a device token when none is stored, uploads the rows,
 * marks them synced, and on its final round merges the response and pulls entries sent from the
 * phone through Inbox. claim, claimStatus and relink use the same step of reusing or registering a
 * token, post their results to the main looper, and the last two start a sync once the device is
 * linked.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.elrevia.oscardrive.logic.HazardType
import com.elrevia.oscardrive.logic.SpeechKind
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * مزامنة بلاغات الخطر مع السحابة. الـ DB المحلية هي الأساس والسيرفر مرآة اختيارية.
 * الإرسال والسحب في ثريد على حدة، وأي فشل بيتسجّل في [lastError].
 */
object HazardSync {
    private const val BATCH = 200

    // ثريد واحد لشغل الشبكة؛ الكولباكات بترجع ع ثريد الـ UI بـ Handler(MainLooper)
    private val io = Executors.newSingleThreadExecutor()
    /** بيتنادى بعد ما المزامنة تخلص — على ثريد الشبكة مش الـ main. */
    var listener: (() -> Unit)? = null

    /** مكتوبة على ثريد الشبكة، مقروءة ع الـ UI — @Volatile عشان تتعرض صح. */
    @Volatile var lastError: String? = null
        private set
    /** وقت آخر مزامنة ناجحة. */
    @Volatile var lastOkMs: Long = 0L
        private set

    // لو جه طلب والمزامنة لسه شغالة، بنعيد لفة واحدة بس بعدها
    // (لو جه عشرة، لفة واحدة كمان مش تسعة)
    @Volatile private var running = false
    /**
     * A call that arrives while a run is active sets this flag. Each pass clears it, so ten
     * overlapping calls cause just one extra pass.
     */
    @Volatile private var again = false

    fun syncSoon(ctx: Context, pull: Boolean = true) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        // When cloud hazards are turned off this returns without queuing any work and without
        // calling the listener.
        if (!prefs.cloudHazards) return
        if (running) { again = true; return }
        running = true
        io.execute {
            do {
                again = false
                try {
                    syncOnce(app, prefs)
                    lastError = null; lastOkMs = System.currentTimeMillis()
                } catch (e: Cloud.HttpError) {
                    lastError = "السيرفر رد " + e.code
                    // 401 = التوكن مابقاش صالح — نمسحه فالتطبيق يسجّل نفسه من جديد على أول مزامنة جاية
                    if (e.code == 401) prefs.deviceToken = null
                } catch (_: Throwable) {
                    // مفيش نت/السيرفر واقع — مفيش محاولة تانية تلقائية
                    lastError = "مفيش نت — المطبات محفوظة على الشاشة وهتترفع بعدين"
                }
            } while (again && lastError == null)
            // The loop also stops after a failed pass, so a request that arrived during that pass
            // gets no extra pass until syncSoon is called again.
            running = false
            // A request that came after the last check of again gets its pass now.
            if (again && lastError == null) syncSoon(app)
            // Runs on the executor thread after running has been cleared, so a call to syncSoon
            // from inside the listener starts a new run.
            listener?.invoke()
        }
    }

    private fun syncOnce(app: Context, prefs: Prefs) {
        val db = Db.get(app)
        // With no token and nothing pending this returns without any network call. syncSoon still
        // counts that as success and updates lastOkMs.
        if (prefs.deviceToken == null && db.pendingHazards() == 0) return
        // The token is stored as soon as it is registered, so later calls reuse it until a 401
        // clears it.
        val device = prefs.deviceToken ?: Cloud.register("1.0.92").also {
            prefs.deviceToken = it
        }
        var round = 0
        while (true) {
            val batch = db.unsyncedHazards(BATCH)
            // For example, 450 unsynced rows give rounds of 200, 200 and 50, and the third is the
            // last round. With exactly 400 rows, a third round sends an empty batch only to pull.
            // Round index 24 is the 25th round, which caps one sync at 5000 rows.
            val lastRound = batch.size < BATCH || round >= 24   // حد 25 لفة (5000 بلاغ) في المزامنة الواحدة
            val body = JSONObject().put("items", JSONArray().apply { batch.forEach { put(json(it)) } })
            if (lastRound) body.put("pull", true)   // آخر لفة بس تسحب المتغيّرات عشان متتكررش في كل لفة
            val resp = Cloud.hazards(device, body)
            // Rows are marked only after the request returned without throwing, so a failed batch
            // stays unsynced and is sent again on the next sync.
            db.markHazardsSynced(batch.map { it.id })
            if (lastRound) {
                if (merge(db, resp.optJSONArray("items"), resp.optJSONArray("deleted")))
                    DriveService.State.hazardsDirty = true
                // بنعلّم البلاغات إنها اتغيّرت في كل الأحوال، وبعدين نسحب اللي اتبعت من الموبايل (Inbox)
                DriveService.State.hazardsDirty = true
                // لو وصل جديد من الموبايل: نطق + توست على ثريد الـ UI
                try {
                    // Inbox errors other than 401 are ignored, so they cannot turn a completed
                    // hazard sync into a reported error.
                    val added = Inbox.pull(app, prefs, device)
                    if (added > 0) {
                        val msg = Inbox.lastAdded.joinToString(" · ")
                        // Speech and the toast are posted to the main looper. The spoken text
                        // drops the first two characters of each entry and is cut to 120
                        // characters, while the toast shows the entries in full.
                        Handler(Looper.getMainLooper()).post {
                            Speaker.say("وصل من الموبايل: " + Inbox.lastAdded.joinToString("، ") { it.drop(2).trim() }
                                .take(120), kind = SpeechKind.INFO)
                            Toast.makeText(app, "📲 من الموبايل: $msg",
                                Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Cloud.HttpError) {
                    if (e.code == 401) throw e   // 401 يطلع لـ syncSoon عشان يمسح التوكن (زي مزامنة البلاغات)
                } catch (_: Throwable) {}
                return
            }
            round++
        }
    }

    /**
     * Optional fields are left out when they are null instead of being sent as JSON null. Bearing
     * and accuracy are widened to Double.
     */
    private fun json(h: Db.HazardRow): JSONObject = JSONObject()
        .put("uuid", h.uuid).put("type", h.type).put("lat", h.lat).put("lng", h.lng)
        .put("t", h.createdMs).put("note", h.note).put("deleted", h.deleted)
        .put("oneway", h.oneway)   // اتجاه واحد
        .also {
            h.bearing?.let { b -> it.put("bearing", b.toDouble()) }
            h.accuracy?.let { a -> it.put("acc", a.toDouble()) }
            h.altitude?.let { a -> it.put("alt", a) }
        }

    /** مزج اللي جه من السيرفر. بيرجّع true لو حاجة تغيّرت في القاعدة المحلية. */
    private fun merge(db: Db, items: JSONArray?, deleted: JSONArray?): Boolean {
        var changed = false
        if (deleted != null && deleted.length() > 0) {
            val ids = ArrayList<String>()
            for (i in 0 until deleted.length())
                // Blank entries are skipped, so an empty list means nothing is marked deleted.
                deleted.optString(i).takeIf { s -> s.isNotBlank() }?.let(ids::add)
            if (db.markDeletedFromServer(ids) > 0) changed = true
        }
        if (items != null && items.length() > 0) {
            // The known uuids are loaded once before the loop and are not updated as rows are
            // added during it.
            val known = db.hazardUuids()
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                val uuid = o.optString("uuid").takeIf { it.isNotBlank() } ?: continue
                // For a uuid already stored locally only the one-way flag is applied, and any
                // other field from the server is ignored.
                if (uuid in known) {
                    // معروف عندنا — بس بنحدّث الاتجاه الواحد لو السيرفر بعته
                    if (o.has("oneway") && db.setHazardOnewayFromServer(uuid, o.optBoolean("oneway")))
                        changed = true
                    continue
                }
                db.addHazard(
                    type = HazardType.of(o.optString("type")),
                    lat = o.optDouble("lat"), lng = o.optDouble("lng"),
                    bearing = if (o.isNull("bearing") || !o.has("bearing")) null else o.optDouble("bearing").toFloat(),
                    accuracy = if (o.isNull("acc") || !o.has("acc")) null else o.optDouble("acc").toFloat(),
                    altitude = if (o.isNull("alt") || !o.has("alt")) null else o.optDouble("alt"),
                    createdMs = o.optLong("t", System.currentTimeMillis()),
                    uuid = uuid, synced = true, note = o.optString("note", ""),
                    oneway = o.optBoolean("oneway", false))
                changed = true
            }
        }
        return changed
    }

    /** يطلع/يرجّع رابط الربط للعربية . الـ callback بيرجع على الـ UI thread. */
    fun claim(ctx: Context, done: (url: String?, code: String?, err: String?) -> Unit) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val main = Handler(Looper.getMainLooper())
        io.execute {
            try {
                val device = prefs.deviceToken ?: Cloud.register("1.0.92").also {
                    prefs.deviceToken = it
                }
                val r = Cloud.claim(device)
                // optString returns an empty string for a missing key, so done can receive empty
                // strings rather than null.
                main.post { done(r.optString("url"), r.optString("code"), null) }
            } catch (_: Throwable) {
                main.post { done(null, null, "محتاج نت عشان الربط") }
            }
        }
    }

    /**
     * استعلام إن الجهاز ده اتربط ولا لسه. بيرجّع اسم العربية لو اتربط، null لو لأ.
     * الشبكة في ثريد منفصل والـ callback على الـ main thread. لو مفيش توكن مبيعملش حاجة.
     */
    fun claimStatus(ctx: Context, done: (name: String?) -> Unit) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val main = Handler(Looper.getMainLooper())
        // With no stored token this returns at once and done is never called.
        val device = prefs.deviceToken ?: return
        // Runs on a new thread instead of the executor, so it does not wait in the queue behind a
        // running sync.
        Thread {
            val name = try {
                val r = Cloud.claimStatus(device)
                if (r.optBoolean("linked")) r.optString("name", "عربيتك") else null
            } catch (_: Throwable) { null }
            main.post { done(name) }
            // لو اتربط: نحفظ الاسم ونبدأ مزامنة
            if (name != null) {
                if (name.isNotBlank()) prefs.carName = name
                // This is called from the background thread, and syncSoon only reads prefs and
                // queues work on the executor.
                syncSoon(app, pull = true)
            }
        }.start()
    }

    /**
     * ربط الجهاز بعربية موجودة بكود من صفحة الموبايل. بيرجّع اسم العربية أو رسالة خطأ
     * على الـ UI thread.
     */
    fun relink(ctx: Context, code: String, done: (name: String?, err: String?) -> Unit) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        val main = Handler(Looper.getMainLooper())
        io.execute {
            try {
                val device = prefs.deviceToken ?: Cloud.register("1.0.92").also {
                    prefs.deviceToken = it
                }
                val r = Cloud.relink(device, code.trim())
                val name = r.optString("name")
                // حفظ الاسم فورًا
                if (name.isNotBlank()) prefs.carName = name
                main.post {
                    done(r.optString("name"), null)
                    syncSoon(app, pull = true)   // مزامنة بعد الربط
                }
            } catch (e: Cloud.HttpError) {
                val m = when (e.code) {
                    // A 400 is reported as a wrong or expired code, and any other HTTP code is
                    // shown as its number.
                    400 -> "الكود غلط أو خلص وقته — اطلب كود جديد من صفحة الموبايل"
                    else -> "السيرفر رد ${e.code}"
                }
                main.post { done(null, m) }
            } catch (_: Throwable) {
                main.post { done(null, "محتاج نت عشان الربط") }
            }
        }
    }
}
