/*
 * Turns a spoken maintenance sentence into a MaintVoiceAction of canonical item names plus an
 * optional mileage. The text must contain a done-verb. After that, substring and regex checks
 * detect tire sides, oil or oil filter, air and fuel filters and battery. Mileage is the first run
 * of three to six digits, so a seven-digit run yields only its first six. It is kept only when the
 * sole item is engine oil and the value lies in 1000..20000, so 150000 is dropped.
 */
package com.elrevia.oscardrive.logic

object MaintVoice {

    // Canonical Arabic maintenance item names.
    const val OIL = "زيت الموتور"
    const val OIL_FILTER = "فلتر الزيت"
    const val AIR_FILTER = "فلتر الهواء"
    const val FUEL_FILTER = "فلتر البنزين"
    const val TIRES_FRONT = "كاوتش أمامى"
    const val TIRES_REAR = "كاوتش خلفى"
    const val BATTERY = "البطارية"

    /**
     * Parses a maintenance utterance into one or more known maintenance items
     * [names] that were just done, plus the mileage if spoken ([odoKm]).
     * Returns null when it doesn't look like a maintenance command at all.
     * A plain fuel-fill phrase ("تضبني 500") never matches because it has
     * no done-marker.
     */
    fun parse(text: String): MaintVoiceAction? {
        // The surrounding spaces let space-delimited patterns such as the done-verb regex and "
        // زيت" match a word at the very start or end of the sentence.
        val t = " " + VoiceEngine.normalize(text) + " "

        // Must clearly indicate the item was just done/changed.
        val done = Regex(" (?:غيرت|غيرنا|ركبت|اتغير|اتغيرت|changed|replaced) ").containsMatchIn(t)
        if (!done) return null

        // Optional mileage ("عند 120000") — a 3–6 digit number.
        val odo = Regex("(\\d{3,6})\\s*(?:كيلو|كم|km)?").find(t)?.groupValues?.get(1)?.toIntOrNull()

        // Items are added in detection order: tires, then oil or oil filter, then air, fuel and
        // battery. Duplicates are removed on return.
        val names = mutableListOf<String>()

        // Tire side is a modifier. A bare "كاوتش/فرد/فردتين" with NO side
        // is ambiguous (one tire? both tires? all four?), so tires are skipped
        // unless a side word, "الاربع/كله/all", or an explicit mention of
        // BOTH sides is present.
        val hasTire = t.contains("كاوتش") || t.contains("فرد") || t.contains("فردتين") || t.contains("tire") || t.contains("tyre")
        if (hasTire) {
            val front = Regex("امامي|قدام|الاماميه|front").containsMatchIn(t)
            val rear = Regex("خلفي|ورا|اللي ورا|rear|back").containsMatchIn(t)
            val both = Regex("الاربع|اربع|اربعه|كله|all|four").containsMatchIn(t)
            // A both-sides word, or both sides named together, wins over a single side. The
            // ambiguous branch returns at once, so other items in the same sentence and any
            // mileage are dropped as well.
            when {
                both || (front && rear) -> {
                    names.add(TIRES_FRONT); names.add(TIRES_REAR)
                }
                front -> names.add(TIRES_FRONT)
                rear -> names.add(TIRES_REAR)
                else -> return MaintVoiceAction(emptyList())   // ambiguous → skip tires, import nothing
            }
        }
        // Arabic common: "فلتر زيت" / "فلتر الزيت" = oil filter; bare "زيت"/"الزيت" = engine oil.
        val mentionsOilFilterAr = t.contains("فلتر زيت") || t.contains("فلتر الزيت")
        // The else makes the two mutually exclusive: a sentence that names the oil filter never
        // adds engine oil, even if bare oil appears elsewhere in it.
        if (mentionsOilFilterAr || t.contains("oil filter")) names.add(OIL_FILTER)
        else if (t.contains(" زيت") || t.contains(" الزيت") || t.contains(" oil")) names.add(OIL)
        if (t.contains("فلتر الهوا") || t.contains("فلتر هوا") || t.contains("air filter")) names.add(AIR_FILTER)
        if (t.contains("فلتر البنزين") || t.contains("فلتر بنزين") || t.contains("fuel filter")) names.add(FUEL_FILTER)
        if (t.contains("بطاريه") || t.contains("battery")) names.add(BATTERY)

        // Needs a recognizable maintenance item, unless it was a tire utterance.
        if (names.isEmpty() && !hasTire) return null
        // Mileage is only kept for an engine-oil-only change in a plausible range.
        return MaintVoiceAction(names.distinct(), odo?.takeIf { names == listOf(OIL) && it in 1000..20000 })
    }
}
