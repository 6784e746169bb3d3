/*
 * Decides whether speech is spoken while a call is active, and shortens text when the driver is
 * busy. decide maps a SpeechKind and the call state to speak, wait or drop. brief cuts long text
 * to at most BRIEF_MAX characters at a natural break.
 */
package com.elrevia.oscardrive.logic

import kotlin.text.Regex

/** How the assistant talks: whether to speak during a call and how briefly. */
object Etiquette {

    /** During a call INFO waits; SAFETY/ANSWER are always spoken. */
    fun decide(kind: SpeechKind, inCall: Boolean): SpeechDecision = when {
        !inCall -> SpeechDecision.SPEAK
        kind == SpeechKind.SAFETY || kind == SpeechKind.ANSWER -> SpeechDecision.SPEAK
        kind == SpeechKind.INFO -> SpeechDecision.WAIT
        else -> SpeechDecision.DROP   // other kinds are dropped during a call
    }

    /** Maximum spoken length when busy. */
    const val BRIEF_MAX   = 90
    const val MOVING_KMH  = 10f
    /** A waited message is dropped if it was waiting longer than this (stale). */
    const val WAIT_MAX_MS = 10 * 60_000L

    /** Shorten text when busy, at a sentence/comma/dash break. */
    fun brief(text: String, busy: Boolean): String {
        val t = text.trim()
        if (!busy || t.length <= BRIEF_MAX) return t
        // Picks the first period, question mark, Arabic comma, dash or dot break that starts
        // between character 20 and 90. A 150-character text with a period at index 60 becomes its
        // first 60 characters, without the period.
        val cut = Regex("[.؟?!]|،| — | · ").findAll(t).map { it.range.first }
            .firstOrNull { it in 20..BRIEF_MAX }
        // With no break in range, takes 90 characters, backs up to the last space so no word is
        // split, and adds an ellipsis.
        return if (cut != null) t.substring(0, cut).trim()
               else t.take(BRIEF_MAX).substringBeforeLast(' ').trim() + "…"
    }
}
