/*
 * Validates spoken timer durations and formats the time left on a countdown.
 */
package com.elrevia.oscardrive.logic

/** Parser y formato del temporizador por voz — lógica pura, sin Android. */
object TimerVoice {
    /**
     * Only values from 1 to 600 minutes are accepted; anything else gives null.
     */
    fun minutes(text: String): Int? = SpokenNumbers.minutes(text)?.takeIf { it in 1..600 }

    /** Tiempo restante para mostrar: "4:31", o "1:02:15" si supera la hora. */
    fun clock(ms: Long): String {
        // Negative remaining time shows as 0:00. Partial seconds are truncated, so 3735900 ms
        // gives "1:02:15".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600L) {
            val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
            "%d:%02d:%02d".format(h, m, sec)
        } else {
            val m = s / 60; val sec = s % 60
            "%d:%02d".format(m, sec)
        }
    }
}
