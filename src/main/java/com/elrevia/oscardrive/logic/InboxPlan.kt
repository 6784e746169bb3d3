/*
 * Converts one inbox entry, given as a kind string and a JSON payload, into an InboxStep,
 * returning Skip for unknown kinds or unusable data. Each branch checks its required fields and
 * cleans the optional ones. A reminder with neither a due time nor a place falls back to parsing
 * its text through NoteVoice.
 */
package com.elrevia.oscardrive.logic

import org.json.JSONObject

object InboxPlan {
    /**
     * يحوّل payload خانة واحدة لخطوة. nowMs يُمرَّر لتحليل الموعد من النص.
     */
    fun plan(kind: String, p: JSONObject, nowMs: Long): InboxStep = when (kind) {
        "place" -> {
            val name = PlaceNames.tidy(p.optString("name"))
            val lat = p.optDouble("lat"); val lng = p.optDouble("lng")
            // optDouble yields NaN for a missing or non-numeric field, so NaN is treated as absent
            // here.
            if (name.isBlank() || lat.isNaN() || lng.isNaN()) { InboxStep.Skip }
            else InboxStep.Place(name, lat, lng)
        }
        "fill" -> {
            val liters = p.optDouble("liters")
            if (liters.isNaN() || liters <= 0) { InboxStep.Skip }
            else {
                val paid = p.optDouble("paid", 0.0).let { if (it.isNaN()) 0.0 else it }
                val full = p.optBoolean("full", false)
                // Any grade other than 80, 92 or 95, including an empty one, becomes null.
                val grade = p.optString("grade").takeIf { it in setOf("80", "92", "95") }
                // The has/isNull checks keep a missing or null odo as null, and non-positive
                // readings are dropped too.
                val odo = if (p.has("odo") && !p.isNull("odo")) p.optInt("odo").takeIf { it > 0 } else null
                InboxStep.Fill(liters, paid, full, grade, odo)
            }
        }
        "remind" -> {
            val text = p.optString("text").trim()
            // An explicit dueMs or place is used as given and skips parsing the text.
            val due = if (p.has("dueMs") && !p.isNull("dueMs")) p.optLong("dueMs") else null
            val place = p.optString("place").trim().ifEmpty { null }
            val step = when {
                text.isEmpty() -> InboxStep.Skip
                due != null || place != null -> InboxStep.Note("remind", text, due, place)
                else -> {
                    // بلا موعد ولا مكان صريح: نحاول استخراجهما من النص،
                    // وإلا تصير مهمة عادية.
                    val parsed = NoteVoice.parse(text, nowMs)
                        ?.takeIf { it.kind == NoteKind.REMIND && (it.dueMs != null || it.place != null) }
                    if (parsed != null) InboxStep.Note("remind", parsed.text, parsed.dueMs, parsed.place)
                    else InboxStep.Note("task", text)
                }
            }
            step
        }
        "note", "task" -> {
            val text = p.optString("text").trim()
            if (text.isEmpty()) InboxStep.Skip else InboxStep.Note(kind, text)
        }
        else -> InboxStep.Skip
    }
}
