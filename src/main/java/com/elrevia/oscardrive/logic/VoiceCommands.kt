/*
 * Turns a spoken Arabic utterance into a Cmd and produces the reply spoken back for it. parse
 * normalizes the text, then runs an ordered chain of keyword tests where the first hit wins, so
 * the order of the checks sets precedence. Destinations after a go-to verb are cleaned by placeOf.
 */
package com.elrevia.oscardrive.logic

object VoiceCommands {
    // Arabic diacritics and tatweel
    private val TASHKEEL = Regex("[\\u064B-\\u0652\\u0640]")

    /** Strip Arabic diacritics + tatweel and unify alef/yeh/teh-marbuta to match reliably. */
    fun normalize(s: String): String {
        var t = s.replace(TASHKEEL, "")
        t = t.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ة', 'ه').replace('ى', 'ي')
        return t.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * This is a plain substring test, so a keyword also matches inside a longer word or phrase.
     */
    private fun has(t: String, vararg words: String) = words.any { t.contains(it) }

    /** Map a spoken utterance to a [Cmd] by keyword; falls back to [Cmd.Unknown]. */
    fun parse(raw: String): Cmd {
        val t = normalize(raw)
        if (t.isEmpty()) return Cmd.Unknown
        // Emergency is tested first, so it wins over any other keyword in the same utterance.
        if (has(t, "طوارئ", "نجده", "الحقوني", "استغاثه")) return Cmd.Emergency
        // Hazards
        if (has(t, "مطب")) return Cmd.MarkHazard(HazardType.BUMP)
        if (has(t, "حفره", "حفر ", "نقره")) return Cmd.MarkHazard(HazardType.POTHOLE)
        if (has(t, "رادار")) return Cmd.MarkHazard(HazardType.RADAR)
        if (has(t, "خطر", "خطير")) return Cmd.MarkHazard(HazardType.DANGER)
        // Fuel
        if (has(t, "بنزين", "محطه وقود", "تفويل", "فول")) return Cmd.NearestFuel
        // Parking
        if (has(t, "فين العربيه", "العربيه فين", "مكان العربيه", "ركنت فين", "وصلني للعربيه")) return Cmd.FindCar
        // Park is tested after FindCar because the Park keyword "ركنت" is a substring of the
        // FindCar phrase "ركنت فين". Swapping the two checks would turn that question into saving
        // a new parking spot.
        if (has(t, "ركنت", "اركن", "ركن هنا", "سجل الركنه")) return Cmd.Park
        // Music
        if (has(t, "موسيقي", "اغاني", "اغنيه", "شغل حاجه")) return Cmd.Music
        // Navigation: "وصلني/روحني/خدني/وديني <place>" or a known keyword
        Regex("(?:وصلني|روحني|خدني|وديني)\\s+(.+)").find(t)?.let { mr ->
            val place = placeOf(mr.groupValues[1])
            // If the place is empty after cleanup, parsing falls through to the fixed keyword
            // checks below.
            if (place.isNotEmpty()) return Cmd.GoTo(place)
        }
        if (has(t, "البيت")) return Cmd.GoTo("البيت")
        if (has(t, "الشغل")) return Cmd.GoTo("الشغل")
        if (has(t, "خريطه", "الملاحه", "ماب")) return Cmd.OpenMap
        return Cmd.Unknown
    }

    fun placeOf(rest: String): String {
        val place = rest.trim()
        val cleaned = listOf("على ", "علي ", "الي ", "لحد ").fold(place) { acc, p -> if (acc.startsWith(p)) acc.removePrefix(p).trim() else acc }
        return when {
            // A doubled leading lam becomes the definite article: "للبيت" gives "البيت".
            cleaned.startsWith("لل") -> "ال" + cleaned.substring(2)
            // The length guard keeps short words whole instead of stripping their first letter.
            cleaned.startsWith("ل") && cleaned.length > 2 -> cleaned.substring(1)
            else -> cleaned
        }.trim()
    }

    fun reply(c: Cmd): String = when (c) {
        is Cmd.MarkHazard -> "تمام، سجّلت ${c.type.ar} هنا"
        Cmd.Park -> "تمام، حفظت مكان الركنة"
        Cmd.FindCar -> "هوديك لمكان العربية"
        Cmd.NearestFuel -> "بدوّر على أقرب بنزينة"
        is Cmd.GoTo -> "هوديك ${c.place}"
        Cmd.OpenMap -> "فتحت الخريطة"
        Cmd.Music -> "بشغّل الأغانى"
        Cmd.Emergency -> "أكّد على الشاشة عشان أبعت مكانك"
        Cmd.Unknown -> "مافهمتش. قول مثلاً: سجّل مطب، أو ركنت هنا"
    }
}
