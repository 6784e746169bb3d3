/*
 * Puts recognizer text into one comparable form, finds the wake word in it, and understands the
 * command. normalize is pure and shared by every voice parser; afterWake matches whole normalized
 * words against the wake names, longest phrase first, and returns what follows them; understand
 * matches against VoiceCatalog.ALL with the user's learned words, custom phrases and disabled ids.
 */
package com.elrevia.oscardrive.logic

import java.util.Locale

class VoiceEngine(
    wakeNames: List<String> = VoiceCatalog.DEFAULT_WAKE,
    private val learned: Map<String, String> = emptyMap(),
    custom: Map<String, List<String>> = emptyMap(),
    disabled: Set<String> = emptySet(),
) {
    /** Every enabled command with its phrases, put through words() once. */
    private val phrases: List<Pair<VoiceCommand, String>> = VoiceCatalog.ALL.filter { it.id !in disabled }
        .flatMap { c -> (c.ar + c.en + custom[c.id].orEmpty()).map { c to words(it) } }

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

    /**
     * The command in [text] (normalized, the wake word already gone), or null. Mis-hearings
     * (EgyptWords.FIX_N, MIXED) and learned words are replaced first. A phrase that matches as it
     * stands, or with its `*` slot filled, is sure, the longest one winning; otherwise the closest
     * phrase at NEAR or better is a guess whose differing words are offered to learn. [raw] gives
     * the slot back in its own spelling.
     */
    fun understand(text: String, raw: String = text): Understood? {
        val heard = words(text)
        if (heard.isEmpty()) return null
        var best: Pair<VoiceMatch, Int>? = null
        for ((c, p) in phrases) {
            val star = p.indexOf('*')
            val slot = if (star < 0) { if (p != heard) continue; null } else {
                val head = p.substring(0, star).trim(); val tail = p.substring(star + 1).trim()
                val glued = star > 0 && p[star - 1] != ' '
                if (heard.length < head.length + tail.length || !heard.startsWith(if (glued || head.isEmpty()) head else "$head ") || !heard.endsWith(tail)) continue
                heard.substring(head.length, heard.length - tail.length).trim()
            }
            if (slot?.isEmpty() == true) continue
            val weight = p.length - (if (star < 0) 0 else 1)
            if (best == null || weight > best.second) best = VoiceMatch(c, slot?.let { FreeText.tail(raw, it).ifEmpty { it } }, p) to weight
        }
        best?.let { return Understood(it.first, true, heard, rawHeard = raw) }
        val (c, p, score) = phrases.filter { '*' !in it.second }
            .map { Triple(it.first, it.second, EgyptWords.similarity(heard, it.second)) }
            .maxByOrNull { it.third } ?: return null
        if (score < NEAR) return null
        val said = heard.split(' '); val meant = p.split(' ')
        val learn = if (said.size == meant.size) said.zip(meant).filter { it.first != it.second }.toMap() else emptyMap()
        return Understood(VoiceMatch(c, null, p), false, heard, learn, raw)
    }

    /** [s] normalized, each word replaced through the learned words, FIX_N and MIXED. */
    private fun words(s: String) = normalize(s).split(' ').filter(String::isNotEmpty)
        .map { w -> learned[w] ?: EgyptWords.FIX_N[w] ?: EgyptWords.MIXED[w] ?: w }.joinToString(" ")

    companion object {
        /** The least similarity (EgyptWords.similarity) for a guess that Oscar asks about. */
        const val NEAR = 0.75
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
