/*
 * Pulls queued items from the server in up to four rounds and applies each new one to the local
 * database. Each request carries the uuids of the previous batch in "ack", so acknowledgement
 * trails by one round. After the fourth round, one more request acknowledges the last batch.
 * Applied uuids are kept in prefs.inboxSeen, so a redelivered item is acknowledged but not applied
 * again. lastAdded holds short labels for what the latest pull added.
 */
package com.elrevia.oscardrive

import android.content.Context
import com.elrevia.oscardrive.logic.Grade
import com.elrevia.oscardrive.logic.InboxPlan
import com.elrevia.oscardrive.logic.InboxStep
import com.elrevia.oscardrive.logic.VoiceCommands
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * محرّك صندوق الوارد: يسحب العناصر من الخادم ويطبّقها محلياً.
 * يؤكد تسلّم كل عنصر للخادم (ack) كي لا يُعاد تسليمه، ولا يُطبَّق العنصر نفسه مرتين.
 */
object Inbox {

    /** ماذا أضيف آخر مزامنة. */
    @Volatile var lastAdded: List<String> = emptyList()
        private set

    /** يسحب ويطبّق حتى تفرغ الطابور أو تنتهي أربع دفعات. يُرجع عدد العناصر المطبّقة. */
    @Throws(Cloud.HttpError::class, IOException::class, JSONException::class)
    fun pull(app: Context, prefs: Prefs, token: String): Int {
        val db = Db.get(app)
        // Blank entries from an unset or trailing-comma string are dropped so they never match a
        // uuid.
        val seen = prefs.inboxSeen.split(',').filter { it.isNotBlank() }.toMutableList()
        var ack = emptyList<String>()
        var applied = 0
        val added = mutableListOf<String>()

        repeat(4) {
            // نؤكد دفعتنا السابقة بنسخة جديدة، إن وُجدت
            val res = Cloud.inbox(token, JSONObject().put("ack", JSONArray(ack)))
            val arr = res.optJSONArray("items") ?: JSONArray()
            // An empty batch ends the pull early. This request already acknowledged the previous
            // batch, so no separate ack call is needed.
            if (arr.length() == 0) { saveSeen(prefs, seen); lastAdded = added; return applied }
            val batchAck = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                val uuid = it.optString("uuid")
                if (uuid.isBlank()) continue
                if (uuid !in seen) {
                    val kind = it.optString("kind")
                    val payload = it.optJSONObject("payload") ?: JSONObject()
                    // A null label (Skip) counts nothing, but the uuid is still marked seen below.
                    val msg = apply(db, prefs, InboxPlan.plan(kind, payload, System.currentTimeMillis()))
                    if (msg != null) { added += msg; applied++ }
                    seen += uuid
                }
                batchAck += uuid  // حتى المُطبَّق سابقاً يُؤكَّد
            }
            ack = batchAck
            // Saved per batch, so a later request that fails does not apply this batch again.
            saveSeen(prefs, seen)
        }
        // تأكيد الدفعة الأخيرة
        Cloud.inbox(token, JSONObject().put("ack", JSONArray(ack)))
        saveSeen(prefs, seen)
        lastAdded = added
        return applied
    }

    private fun saveSeen(prefs: Prefs, seen: List<String>) {
        // Only the 300 newest uuids are stored, which keeps the preference bounded. An older item
        // that is delivered again would be applied again.
        prefs.inboxSeen = seen.takeLast(300).joinToString(",")
    }

    private fun apply(db: Db, prefs: Prefs, a: InboxStep): String? = when (a) {
        is InboxStep.Place -> { db.addPlace(a.name, a.lat, a.lng); "📍 ${a.name}" }
        is InboxStep.Note -> {
            // A place-bound reminder needs a saved place whose normalized name matches. Without
            // one, it becomes a task whose text names the place.
            if (a.kind == "remind" && a.place != null) {
                val pn = VoiceCommands.normalize(a.place)
                val p = db.places().firstOrNull { VoiceCommands.normalize(it.name) == pn }
                if (p != null) db.addNote("remind", a.text, null, p.lat, p.lng, p.name)
                else db.addNote("task", "${a.text} (لما توصل ${a.place})")
            } else {
                db.addNote(a.kind, a.text, a.dueMs)
            }
            val emoji = when (a.kind) { "remind" -> "🔔"; "task" -> "✅"; else -> "📝" }
            "$emoji ${a.text.take(40)}"
        }
        is InboxStep.Fill -> {
            val g = Grade.of(a.gradeKey)
            // Without a reported reading, the stored odometer is truncated to whole km.
            val km = a.odoKm ?: prefs.odoKm.toInt()
            // Price per liter is derived only when paid > 0. For example, 30 paid for 12 liters
            // gives 2.5.
            db.addFill(km, a.liters, a.paid, a.full, g, if (a.paid > 0) a.paid / a.liters else null)
            "⛽ ${"%.1f".format(Locale.US, a.liters)} لتر"
        }
        InboxStep.Skip -> null
    }
}
