/*
 * Turns one spoken phrase into a FuelVoiceAction. Text is first normalized by VoiceEngine and
 * padded with spaces, then gated on a fill word plus a fuel word. Grade, liters, amount and
 * fullness are then each extracted independently by regex, and any part not found stays null.
 */
package com.elrevia.oscardrive.logic

/** Parses spoken fueling commands into structured actions
 *  ("I filled up 92 for 1200" / "full tank 95"). Returns
 *  null when the phrase isn't a fueling command. */
object FuelVoice {

    fun parse(text: String): FuelVoiceAction? {
        // The padding lets space-delimited patterns such as " filled " or "l " match at the very
        // start or end of the phrase.
        val t = " " + VoiceEngine.normalize(text) + " "
        val filled = Regex(
            " (?:حطيت|فولت|مونّت|مونت|زودت|added|filled|fueled) ",
        ).containsMatchIn(t)
        val fuelWord = t.contains("بنزين") || t.contains("فولت") ||
            t.contains("لتر") || t.contains("جنيه") || t.contains("gas") ||
            t.contains("liter") || t.contains("fuel")
        // Both checks must pass: "filled gas 92 for 200" passes, while "filled 92 for 200" lacks a
        // fuel word and returns null.
        if (!filled || !fuelWord) return null

        // Checked in order 95, 92, 80, so a phrase naming several grades takes the first that
        // matches here; the digit guards keep 192 or 950 from counting.
        val grade = when {
            Regex("(?:^|\\D)95(?:\\D|$)|خمسه وتسعين").containsMatchIn(t) -> Grade.G95
            Regex(
                "(?:^|\\D)92(?:\\D|$)|اتنين وتسعين|اثنين وتسعين",
            ).containsMatchIn(t) -> Grade.G92
            Regex("(?:^|\\D)80(?:\\D|$)|تمانين|ثمانين").containsMatchIn(t) -> Grade.G80
            else -> null
        }
        val liters = Regex("(\\d+(?:\\.\\d+)?)\\s*(?:لتر|litre|liter|l )")
            .find(t)?.groupValues?.get(1)?.toDoubleOrNull()
        // Amount: a number after "by/for" or before a currency word; a
        // number equal to the grade itself is not taken as the amount.
        val amount = Regex(
            "(?:ب|بـ|by |for )\\s*(\\d+(?:\\.\\d+)?)|(\\d+(?:\\.\\d+)?)\\s*(?:جنيه|ج |pound|egp)",
        ).find(t)?.let {
            (it.groupValues[1].ifEmpty { it.groupValues[2] })
                .toDoubleOrNull()
        }?.takeIf { it != grade?.key?.toDouble() }

        // Full patterns are tested before partial ones, so a phrase matching both counts as full.
        val full = when {
            Regex(
                "لاخرها|للاخر|فل تانك|تانك كامل|full|فولت",
            ).containsMatchIn(t) -> true
            Regex("جزء|شويه|نص تانك|partial").containsMatchIn(t) -> false
            else -> null  // unknown
        }
        return FuelVoiceAction(grade, amount, liters, full)
    }
}
