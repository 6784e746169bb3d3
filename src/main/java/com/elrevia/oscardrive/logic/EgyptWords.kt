/*
 * Holds speech-recognition correction tables and small helpers for already-normalized voice text.
 * FIX maps mis-heard Arabic and English words to one canonical form, and MIXED bridges English
 * commands to Arabic concepts. FIX_N is FIX passed through VoiceEngine.normalize, so lookups match
 * text normalized the same way. yesNo and correction read confirmations and "X not Y" corrections,
 * and similarity scores edit distance for fuzzy matching; none of them normalize their input.
 */
package com.elrevia.oscardrive.logic

import kotlin.text.Regex

/** Egyptian phonetic fixes and mixed-language vocabulary, kept as data maps. */
object EgyptWords {

    /** Common speech-recognition mis-hearings of Egypt words → canonical form. */
    val FIX: Map<String, String> = listOf(
        "مطلب" to "مطب", "مطبب" to "مطب", "متب" to "مطب", "مطبات" to "مطب",
        "المطب" to "مطب", "مطاب" to "مطب", "مطبه" to "مطب",
        "الحفره" to "حفره", "حفر" to "حفره", "نقره" to "حفره", "حفرا" to "حفره",
        "ردار" to "رادار", "رادر" to "رادار", "الرادار" to "رادار", "رادارات" to "رادار",
        "سجلت" to "سجل", "سجلي" to "سجل", "سجلنا" to "سجل", "اسجل" to "سجل",
        "سجلها" to "سجل", "سجللي" to "سجل", "سجلو" to "سجل", "سجلولي" to "سجل",
        "سيجل" to "سجل", "تسجل" to "سجل",
        "تفتح" to "افتح", "تشغل" to "شغل", "توديني" to "وديني",
        "توصلني" to "وصلني", "تصور" to "صور", "تحفظ" to "احفظ",
        "مطعمنا" to "مطب", "مطبنا" to "مطب", "مضب" to "مطب",
        "ماطب" to "مطب", "مطبي" to "مطب",
        "جوره" to "حفره", "الجوره" to "حفره", "حفريه" to "حفره",
        "حفرات" to "حفره", "نقرات" to "حفره",
        "بانزينه" to "بنزينه", "بنزينا" to "بنزينه", "البنزينه" to "بنزينه",
        "بنزينة" to "بنزينه", "بنزن" to "بنزين",
        "مونت" to "فولت", "موّنت" to "فولت", "مونّت" to "فولت", "فوّلت" to "فولت",
        "كاتش" to "كاوتش", "كوتش" to "كاوتش", "كاوتشات" to "كاوتش",
        "الكاوتش" to "كاوتش", "الكوتش" to "كاوتش",
        "صيانا" to "صيانه", "الصيانا" to "الصيانه",
        "الملاحا" to "الملاحه", "الملاحة" to "الملاحه", "ملاحه" to "الملاحه",
        "الخريطا" to "الخريطه", "خريطا" to "خريطه",
        "الحمايا" to "الحمايه", "حمايا" to "حمايه",
        "العربيا" to "العربيه", "عربيا" to "عربيه",
        "وديتني" to "وديني", "ودني" to "وديني",
        "وصلتني" to "وصلني", "وصلنا" to "وصلني",
        // English words as heard
        "bum" to "bump", "bumper" to "bump", "raider" to "radar",
        "rader" to "radar", "potholes" to "pothole", "navigations" to "navigation",
        "gass" to "gas",
    ).toMap()

    /** English → Arabic concept bridge. */
    val MIXED: Map<String, String> = mapOf(
        "open" to "افتح", "start" to "شغل", "play" to "شغل",
        "mark" to "سجل", "save" to "احفظ", "stop" to "وقف",
        "navigation" to "الملاحه", "nav" to "الملاحه",
        "map" to "الخريطه", "maps" to "الخريطه",
        "home" to "البيت", "work" to "الشغل",
        "bump" to "مطب", "pothole" to "حفره", "radar" to "رادار",
        "danger" to "خطر", "security" to "الحمايه",
        "music" to "اغاني", "speed" to "السرعه", "trip" to "الرحله",
        "settings" to "الاعدادات", "parking" to "الركن",
        "car" to "العربيه", "gas" to "بنزينه",
    )

    /** FIX keys + values normalized once, on first use. */
    val FIX_N: Map<String, String> by lazy {
        // Built on first access, not when the object loads. If two raw keys normalize to the same
        // string, associate keeps the later entry's value.
        FIX.entries.associate { VoiceEngine.normalize(it.key) to VoiceEngine.normalize(it.value) }
    }

    // ---- Yes/No detection ----
    private val YES = setOf("ايوه", "ايوا", "اه", "تمام", "صح", "اكيد", "نعم",
        "ماشي", "اوكي", "ok", "okay", "yes", "yeah", "yep", "correct", "sure", "right",
        "بالظبط", "هو ده", "اه هو")
    /**
     * Multi-word entries such as "مش ده" only match when their words sit next to each other,
     * separated by single spaces.
     */
    private val NO = setOf("لا", "لاء", "لاا", "مش ده", "غلط", "no", "nope", "wrong",
        "مش كده", "لا مش")

    /** true=yes, false=no, null=ambiguous. Word-boundary safe on normalized text. */
    fun yesNo(normalized: String): Boolean? {
        // Padding both ends with a space lets " $it " match the first and last word, so "لا"
        // matches "لا شكرا" but never a longer word that contains it.
        val t = " $normalized "
        // NO is checked first, so "اه لا" returns false.
        if (NO.any { t.contains(" $it ") }) return false   // no wins if both
        if (YES.any { t.contains(" $it ") }) return true
        return null
    }

    // ---- "You meant X not Y" correction patterns ----
    // { "قلت X مش Y" / "i said X not Y" } → (from=Y,to=X)
    private val CORRECT_AR = Regex(
        "(?:انا )?(?:قلت|اقصد|قصدي|بقول|قصدت) (\\S+) (?:مش قصدي|مش|مو|وليس) (\\S+)")
    /**
     * Tried only when the Arabic pattern finds nothing. It is case-sensitive, so it expects
     * lowercase input.
     */
    private val CORRECT_EN = Regex("i (?:said|meant|mean|say) (\\S+) not (\\S+)")

    /** If [normalized] is a "you meant X not Y" correction, return (fromKey, toKey).
     *  null if it isn't a correction. */
    fun correction(normalized: String): Pair<String, String>? {
        // find matches anywhere in the text, so extra leading words are allowed, and only the
        // first match is used.
        val m = CORRECT_AR.find(normalized) ?: CORRECT_EN.find(normalized) ?: return null
        // Group 1 is the intended word and group 2 the wrong one, so "i said radar not raider"
        // returns (raider, radar).
        val to = m.groupValues[1]; val from = m.groupValues[2]
        // Rejects a pair whose words are the same, and any word shorter than two characters.
        if (to == from || to.length < 2 || from.length < 2) return null
        return from to to
    }

    /** Character-level similarity 0..1 for fuzzy matching (Levenshtein-based). */
    fun similarity(a: String, b: String): Double {
        // Also covers two empty strings, which score 1.0.
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        // One rolling row of Levenshtein distances, starting as the cost of building each prefix
        // of b from nothing.
        val dp = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            // prev carries the diagonal cell from the previous row, and dp[0] = i is the cost of
            // deleting i characters of a.
            var prev = dp[0]; dp[0] = i
            for (j in 1..b.length) {
                val tmp = dp[j]
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                // Deletion, insertion, or match/substitution, whichever is cheapest.
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + cost)
                prev = tmp
            }
        }
        val dist = dp[b.length]
        // Divides the distance by the longer length. For "gass" and "gas" the distance is 1 and
        // the longer length is 4, so the score is 0.75.
        return 1.0 - dist.toDouble() / maxOf(a.length, b.length)
    }
}
