/*
 * Puts recognizer text into one comparable form and finds the wake word in it. normalize is pure
 * and shared by every voice parser; afterWake matches whole normalized words against the wake
 * names, longest phrase first, and returns what follows them.
 */
package com.elrevia.oscardrive.logic

import java.util.Locale

class VoiceEngine(wakeNames: List<String> = VoiceCatalog.DEFAULT_WAKE) {

    /** Each wake phrase as normalized words, longer phrases first so "يا اوسكار" beats "اوسكار". */
    private val wake = wakeNames
        .map { normalize(it).split(' ').filter(String::isNotEmpty) }
        .filter { it.isNotEmpty() }
        .distinct()
        .sortedByDescending { it.size }
    private val restricted = VoiceCatalog.WAKE_RESTRICTED.map(::normalize).toSet()

    /**
     * null when no wake word is heard, "" when it stands alone, else the normalized command after
     * it. A short fragment such as "اوس" counts only as the first word or after "يا".
     */
    fun afterWake(text: String): String? {
        val words = normalize(text).split(' ').filter(String::isNotEmpty)
        for (start in words.indices) for (seq in wake) {
            val end = start + seq.size
            if (end > words.size || words.subList(start, end) != seq) continue
            if (seq.last() in restricted && start > 0 && seq.first() != "يا") continue
            return words.drop(end).joinToString(" ")
        }
        return null
    }

    companion object {
        private val DIGITS = "٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹"
        // Punctuation becomes a space; '*' stays (catalog slot), and '.' or ':' only between digits.
        private val PUNCT = Regex("[\\p{Punct}،؛؟«»…“”‘’&&[^.:*]]|(?<!\\d)[.:]|[.:](?!\\d)")

        /**
         * VoiceCommands.normalize (no diacritics, one alef, ه for ة, ي for ى) plus lower case,
         * ASCII digits and no punctuation, so "أوسكار، افتح الخريطة!" gives "اوسكار افتح الخريطه".
         */
        fun normalize(s: String): String {
            val digits = s.map { c -> DIGITS.indexOf(c).let { if (it < 0) c else '0' + it % 10 } }.joinToString("")
            return VoiceCommands.normalize(digits.lowercase(Locale.ROOT).replace(PUNCT, " "))
        }
    }
}
