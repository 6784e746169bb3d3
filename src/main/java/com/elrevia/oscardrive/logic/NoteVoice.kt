/*
 * Turns a spoken sentence into a NoteAction by trying patterns in a fixed order: task, note, then
 * for remind phrases a place trigger, a relative delay, a clock time, and finally a plain task.
 * The first match returns. Clock times go through nextTime. parse stores the raw input in shared
 * state that tidy passes to FreeText.tail, so raw must be set before any tidy call.
 */
package com.elrevia.oscardrive.logic

import java.util.Calendar
import java.util.TimeZone

/**
 * Recognize note-taking speech — the free, on-device foundation.
 *
 *   "خد ملاحظة الزيت اتغير"             → NOTE "الزيت اتغير"
 *   "سجل مهمه رن على المدرسة"           → TASK "رن على المدرسة"
 *   "task call the school"             → TASK
 *   "فكرني بعد 10 دقايق اشتري فلتر"     → REMIND in 10 min
 *   "فكرني الساعه 3 العصر اخد العيال"   → REMIND at next 3pm
 *   "فكرني لما اوصل الشغل تسليم التقرير" → REMIND at workplace
 */
object NoteVoice {
    /**
     * Unnormalized text of the latest parse call; every call overwrites it.
     */
    private var raw = ""

    private fun tidy(s: String): String {
        // Strips a leading connective such as "ان" or "to" from the captured fragment before it
        // goes to FreeText.tail along with raw.
        var v = s.trim().removePrefix("ان ").removePrefix("اني ").removePrefix("to ").trim()
        return FreeText.tail(raw, v)
    }

    fun parse(text: String, nowMs: Long, tz: TimeZone = TimeZone.getDefault()): NoteAction? {
        raw = text
        val n = VoiceEngine.normalize(text)

        // ---- explicit buckets ----
        Regex("^(?:ضيف |سجل |اكتب )?(?:مهمه|task|add (?:a )?task)\\s+(.+)$").find(n)?.let {
            return NoteAction(NoteKind.TASK, tidy(it.groupValues[1]))
        }
        Regex("^(?:سجل |اكتب |خد )?(?:ملاحظه|note|take (?:a )?note)\\s+(.+)$").find(n)?.let {
            return NoteAction(NoteKind.NOTE, tidy(it.groupValues[1]))
        }

        // Text that is neither a task nor a note and does not open with a remind phrase gives
        // null.
        val isRemind = n.startsWith("فكرني") || n.startsWith("remind me") || n.startsWith("ذكرني")
        if (!isRemind) return null
        val body = n.removePrefix("فكرني").removePrefix("ذكرني").removePrefix("remind me").trim()

        // ---- location-triggered ----
        // "لما أوصل الشغل <body>" / "when i get home <body>"
        Regex("^(?:لما (?:اوصل|اروح|ارجع)|وانا (?:راجع|رايح)|اول ما اوصل)\\s+((?:علي |الي )?\\S+)\\s+(.+)$")
            .find(body)?.let {
                val place = VoiceCommands.placeOf(it.groupValues[1])
                return NoteAction(NoteKind.REMIND, tidy(it.groupValues[2]), null, place)
            }
        Regex("^when i (?:get|arrive|reach) (?:to )?(home|work|\\S+)\\s+(.+)$").find(body)?.let {
            val p = when (it.groupValues[1]) { "home" -> "البيت"; "work" -> "الشغل"; else -> it.groupValues[1] }
            return NoteAction(NoteKind.REMIND, tidy(it.groupValues[2]), null, p)
        }

        // ---- relative time ----
        Regex("^(?:بعد|in)\\s+(.*?(?:دقيقه|دقايق|دقائق|دقيقتين|ساعه|ساعتين|ساعات|minutes|minute|hours|hour))\\s+(.+)$")
            .find(body)?.let {
                // If the duration words cannot be converted, the whole parse returns null instead
                // of falling through to the later patterns.
                val m = SpokenNumbers.minutes(it.groupValues[1]) ?: return null
                return NoteAction(NoteKind.REMIND, tidy(it.groupValues[2]), nowMs + m * 60_000L)
            }

        // ---- clock time: "الساعه 3" / "at 3:30" ----
        Regex("^(?:الساعه|at)\\s+(\\d{1,2})(?:[:.](\\d{2}))?\\s*(ونص|وربع|الا ربع)?\\s*(الصبح|صباحا|ص|الضهر|العصر|المغرب|بالليل|مساء|م|am|pm)?\\s+(.+)$")
            .find(body)?.let { mm ->
                var h = mm.groupValues[1].toInt()
                var min = mm.groupValues[2].toIntOrNull() ?: 0
                // "الا ربع" can make min negative. For example, "3 الا ربع" gives h=3 and min=-15,
                // which nextTime resolves to 2:45.
                when (mm.groupValues[3]) { "ونص" -> min += 30; "وربع" -> min += 15; "الا ربع" -> min -= 15 }
                val part = mm.groupValues[4]
                val at = nextTime(nowMs, h, min, part, tz) ?: return null
                return NoteAction(NoteKind.REMIND, tidy(mm.groupValues[5]), at)
            }

        // body after "فكرني " with nothing time-like -> treat as a task
        if (body.isNotBlank()) return NoteAction(NoteKind.TASK, tidy(body))
        // Reached only when nothing follows the remind word, as in a bare "فكرني".
        return null
    }

    /**
     * Next occurrence of h:min in [part] (صباحا/العصر/بالليل…). With no
     * part given, prefer the NEAREST of am/pm in the next 24h; past a
     * part'd time rolls to tomorrow. Never in the past either way.
     */
    fun nextTime(nowMs: Long, h: Int, m: Int, part: String, tz: TimeZone = TimeZone.getDefault()): Long? {
        // An hour outside 0..23 gives null, and parse passes that null on.
        if (h !in 0..23) return null
        // constrain the am/pm candidates by the spoken part
        val amSet = setOf("الصبح", "صباحا", "ص", "am")
        val pmSet = setOf("الضهر", "العصر", "المغرب", "بالليل", "مساء", "م", "pm")
        // Each branch lists the 24-hour hours to try. With an am word, 12 becomes 0. With a pm
        // word, 12 stays 12. With no part, 3 yields both 3 and 15.
        val candidates = when {
            h > 12 -> listOf(h)                               // 17 = 5pm, no words needed
            part in amSet -> listOf(if (h == 12) 0 else h)
            part in pmSet -> listOf(if (h == 12) 12 else h + 12)
            else -> { val am = h % 12; listOf(am, am + 12) }  // vague: both halves
        }
        // Each candidate hour is tried today and tomorrow on a clone of cal, and the earliest
        // instant strictly after nowMs wins. At 14:00, a vague 3 gives today 15:00.
        val cal = Calendar.getInstance(tz).apply { timeInMillis = nowMs }
        return candidates.flatMap { hh ->
            // today and tomorrow at this hour
            listOf(0, 1).map { day ->
                (cal.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, day); set(Calendar.HOUR_OF_DAY, hh)
                    set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                    // Minutes are added rather than set, so values outside 0..59 roll the hour, as
                    // in the negative quarter-to case.
                    add(Calendar.MINUTE, m)
                }.timeInMillis
            }
        }.filter { it > nowMs }.minOrNull()
    }
}
