/*
 * Remembers only the last allowed key and its time, so any other command replaces it and lets the
 * earlier command through again.
 */
package com.elrevia.oscardrive.logic

/**
 * SHORT-window guard against repeated commands (not permanent dedupe): the
 * same action on the same slot inside [windowMs] is blocked. Lets through: a
 * different action, a different value, or a repeat after the window. The
 * [REPEATABLE] media actions always pass.
 */
class RepeatGuard(private val windowMs: Long = WINDOW_MS) {
    private var lastKey: String? = null
    private var lastMs = 0L

    fun allow(id: String, slot: String?, nowMs: Long): Boolean {
        if (id in REPEATABLE) return true
        val key = "$id|${VoiceEngine.normalize(slot ?: "")}"
        // With a 4_000 ms window, a repeat at +3_999 ms is blocked and one at +4_000 ms or at an
        // earlier time passes; blocked calls don't extend the window.
        if (key == lastKey && nowMs - lastMs in 0 until windowMs) return false
        lastKey = key
        lastMs = nowMs
        return true
    }

    companion object {
        const val WINDOW_MS = 4_000L
        val REPEATABLE = setOf("media.up", "media.down", "media.next", "media.prev")
    }
}
