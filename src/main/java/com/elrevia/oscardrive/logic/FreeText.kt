/*
 * Relies on VoiceEngine.normalize to decide which raw tokens count as words.
 */
package com.elrevia.oscardrive.logic

/** Restores a normalized tail in the original script: counts the words that
 *  survived normalization and takes that many from the end of the raw
 *  utterance, falling back to the normalized tail when there are too few. */
object FreeText {

    fun tail(raw: String, normalizedTail: String): String {
        val n = normalizedTail.trim().split(' ').count { !it.isBlank() }
        if (n == 0) return ""
        val words = raw.trim().split(Regex("\\s+"))
            .filter { VoiceEngine.normalize(it).isNotBlank() }
        // Two tail words over five kept raw words return the last two raw words, while six tail
        // words return the trimmed normalized tail instead.
        return if (n <= words.size) words.takeLast(n).joinToString(" ") else normalizedTail.trim()
    }
}
