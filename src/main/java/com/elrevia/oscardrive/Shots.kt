/*
 * Turns camera frames into a queue of uuid-named .jpg and .json pairs on disk and drains that
 * queue to Cloud. File writes, trims and uploads all run on one single-thread executor, one task
 * at a time in submission order, while done callbacks are posted to the main thread. A record's
 * suffix carries its state: .json is pending, .sent was accepted and .bad was rejected, and the
 * jpg is deleted once the record leaves pending. Each save ends with uploadSoon.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.elrevia.oscardrive.logic.Hazard
import com.elrevia.oscardrive.logic.ProvisionalCapture
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/** Camera snapshot from the mount into the on-disk shot queue.
 *
 * Each shot is a JPEG plus a JSON meta file, tagged with the position,
 * speed and heading known at capture time, and optionally a hazard
 * anchor and distance.
 *
 * Storage is bounded: after each write at most [MAX_PENDING] unsent
 * records are kept and the oldest are dropped.
 */
object Shots {

    const val MAX_PENDING = 800

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun dir(ctx: Context): File {
        val d = ctx.getExternalFilesDir("shots") ?: File(ctx.filesDir, "shots")
        d.mkdirs()
        return d
    }

    /** Capture from the camera mount and save.
     *
     * @param ctx  any context (app-scoped paths are used).
     * @param done called on the main thread when finished — with null
     *  on success, or an error message to show.
     */
    fun take(
        ctx: Context,
        reason: String,
        hazard: Hazard? = null,
        distanceM: Double? = null,
        done: ((String?) -> Unit)? = null,
    ) {
        val app = ctx.applicationContext
        Guard.init(app)
        val ds = DriveService.State
        // The fix time is taken when the shot is requested, but position, speed and heading are
        // read from DriveService.State only when the frame arrives.
        val armMs = System.currentTimeMillis()
        Guard.cam.snap { jpg, orientation, err ->
            if (jpg == null) {
                // Without a frame nothing is written and no upload is triggered, and the camera's
                // error goes to done.
                main.post { done?.invoke(err) }
                return@snap
            }
            save(
                app,
                reason,
                jpg,
                orientation,
                ProvisionalCapture.Fix(armMs, ds.lat, ds.lng, ds.headingDeg, ds.speedKmh, ds.accuracyM, ds.altitudeM),
                hazard?.let {
                    JSONObject()
                        .put("id", it.id)
                        .put("type", it.type.key)
                        .put("lat", it.lat)
                        .put("lng", it.lng)
                },
                distanceM,
                done,
            )
        }
    }

    /** Save a JPEG + meta into the shot queue, then try to upload.
     *
     *  @param hazard / distanceM null = general scene (no hazard anchor,
     *  no distance). */
    fun save(
        ctx: Context,
        reason: String,
        bytes: ByteArray,
        orientation: Int,
        fix: ProvisionalCapture.Fix,
        hazard: JSONObject? = null,
        distanceM: Double? = null,
        done: ((String?) -> Unit)? = null,
    ) {
        val app = ctx.applicationContext
        io.execute {
            try {
                // One uuid names both files, which is how uploadSoon and trim find a record's jpg
                // from its json.
                val uid = UUID.randomUUID().toString()
                val d = dir(app)
                File(d, "$uid.jpg").writeBytes(bytes)
                val meta = JSONObject()
                    .put("uuid", uid)
                    .put("t", fix.atMs)
                    .put("reason", reason)
                    .put("orientation", orientation)
                    .put("app", "1.0.92")
                // Only attach the parts of the fix that are known.
                fix.lat?.let { meta.put("lat", it) }
                fix.lng?.let { meta.put("lng", it) }
                fix.speedKmh?.let { meta.put("kmh", it.toDouble()) }
                fix.headingDeg?.let { meta.put("heading", it.toDouble()) }
                fix.accuracyM?.let { meta.put("acc", it.toDouble()) }
                if (hazard != null) meta.put("hazard", hazard)
                // Rounded to whole metres, so 12.6 is stored as 13.
                if (distanceM != null) meta.put("distanceM", Math.round(distanceM).toInt())
                File(d, "$uid.json").writeText(meta.toString())
                trim(d)
                main.post { done?.invoke(null) }
            } catch (e: Throwable) {
                // Any failure here reports a fixed message to done instead of throwing on the
                // executor thread.
                main.post { done?.invoke("ماقدرتش أحفظ الصورة") }
            }
            // Runs after both success and failure, so even a failed save retries the backlog.
            uploadSoon(app)
        }
    }

    /** How many shot records are queued on this phone. */
    fun pending(ctx: Context): Int =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** One-shot drain of pending frames; only one drain runs at a time. */
    @Volatile private var uploading = false

    fun uploadSoon(ctx: Context) {
        // A drain already queued or running makes this a no-op, and the flag is cleared at the end
        // of the task.
        if (uploading) return
        uploading = true
        val app = ctx.applicationContext
        io.execute {
            try {
                val p = Prefs(app)
                val d = dir(app)
                // Oldest first.
                val pairs = d.listFiles { f -> f.name.endsWith(".json") }
                    ?.sortedBy { it.lastModified() }
                    .orEmpty()
                // Bounded per call — a big backlog clears over several calls.
                for (json in pairs.take(30)) {
                    val jpg = File(d, json.name.removeSuffix(".json") + ".jpg")
                // A meta file whose image is gone is dropped, so it does not stay in the queue.
                if (!jpg.exists()) { json.delete(); continue }
                // The token is registered lazily and stored, and if registration throws, the outer
                // catch ends this drain.
                val token = p.deviceToken
                    ?: Cloud.register("1.0.92").also { p.deviceToken = it }
                val body = JSONObject()
                    .put("meta", JSONObject(json.readText()))
                    .put("jpg", Base64.encodeToString(jpg.readBytes(), Base64.NO_WRAP))
                try {
                    Cloud.shot(token, body)
                } catch (e: Cloud.HttpError) {
                    // A 401 aborts the whole drain with the token cleared, so the next uploadSoon
                    // registers again at the token lookup.
                    if (e.code == 401) {
                        // Forget the token so the next drain registers again.
                        p.deviceToken = null
                        throw e
                    } else if (e.code == 400 || e.code == 413) {
                        // The cloud rejects this body; quarantine it as .bad so
                        // it doesn't block the queue.
                        jpg.delete()
                        // abc.json becomes abc.json.bad, which no longer matches the .json filter
                        // used by pending, uploadSoon and trim.
                        json.renameTo(File(d, json.name + ".bad"))
                        continue
                    } else throw e
                }
                jpg.delete()
                    // On success abc.json becomes abc.sent, keeping the meta while the image is
                    // discarded.
                    json.renameTo(File(d, json.name.removeSuffix(".json") + ".sent"))
                }
            } catch (_: Throwable) {
                // Next save tries again.
            }
            // Cleared after the catch, so a failed drain still lets the next call start another.
            uploading = false
        }
    }

    /** Cap unsent frames on disk — drop oldest JPG+JSON pairs first.
     *  Sent and rejected records past 2000 are pruned too. */
    private fun trim(d: File) {
        val jsons = d.listFiles { f -> f.name.endsWith(".json") } ?: return
        val pending = jsons.sortedByDescending { it.lastModified() }
        // Sorted newest first, so drop keeps the 800 newest and overflow holds the rest; with 805
        // pending files the 5 oldest pairs go.
        val overflow = pending.drop(MAX_PENDING)
        for (j in overflow) {
            File(d, j.name.removeSuffix(".json") + ".jpg").delete()
            j.delete()
        }
        val sent = d.listFiles { f -> f.name.endsWith(".sent") || f.name.endsWith(".bad") }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
        // .sent and .bad records share one limit of the 2000 newest.
        for (j in sent.drop(2000)) j.delete()
    }
}
