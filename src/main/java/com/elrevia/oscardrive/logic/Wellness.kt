/*
 * Tracks a driving session from moving or stopped samples, decides when to fire a break reminder,
 * and builds the reminder text. onTick starts a session at the first moving sample and ends it
 * after RESET_MS without movement. It fires only while moving, once the session reaches everyMin
 * and at least REPEAT_MS after the last fire.
 */
package com.elrevia.oscardrive.logic

/** Driver-wellness break reminder.
 *  Pure logic (no android): call onTick(nowMs, moving) each live sample; it
 *  returns driven minutes once the driving threshold is crossed, then again at
 *  most every REPEAT_MS. Resets after RESET_MS of continuous not‑moving. 0 = off. */
class Wellness(var everyMin: Int = 120) {
    var drivingSinceMs: Long? = null
        private set
    private var lastMovingMs = 0L
    private var lastReminderMs = 0L

    /**
     * Truncates to whole minutes, so 125.9 minutes gives 125; gives 0 with no open session.
     */
    fun drivenMinutes(nowMs: Long): Int =
        drivingSinceMs?.let { ((nowMs - it) / 60_000).toInt() } ?: 0

    /** Update with the clock + current moving state. Returns driven minutes when
     *  a reminder should fire right now, else null. */
    fun onTick(nowMs: Long, moving: Boolean): Int? {
        if (moving) {
            if (drivingSinceMs == null) drivingSinceMs = nowMs
            lastMovingMs = nowMs
        } else if (drivingSinceMs != null && nowMs - lastMovingMs >= RESET_MS) {
            drivingSinceMs = null      // long stop → fresh session next drive
            lastReminderMs = 0L        // and a brand-new driving session reminds again
        }
        val since = drivingSinceMs ?: return null
        val everyMs = everyMin * 60_000L
        if (everyMin <= 0 || !moving) return null
        if (nowMs - since < everyMs) return null
        // After a reset, lastReminderMs is 0, so the first reminder of a new session passes this
        // check for any nowMs of at least REPEAT_MS.
        if (nowMs - lastReminderMs < REPEAT_MS) return null
        lastReminderMs = nowMs
        return drivenMinutes(nowMs)
    }

    companion object {
        const val RESET_MS = 10 * 60_000L
        const val REPEAT_MS = 15 * 60_000L
        val OPTIONS = listOf(0, 60, 90, 120, 180)   // minutes; 0 = off

        /** Arabic break-reminder text for the given driven minutes. Pure — no side effects. */
        fun message(min: Int): String {
            // For 150 minutes, h is 2 and m is 30, which takes the branch combining the two-hour
            // form with 30 minutes.
            val h = min / 60; val m = min % 60
            val dur = if (h == 0) "$m دقيقة"
                      else (if (m == 0) when (h) { 1 -> "ساعة"; 2 -> "ساعتين"; else -> "$h ساعات" }
                            else "${when (h) { 1 -> "ساعة"; 2 -> "ساعتين"; else -> "$h ساعات" }} و$m دقيقة")
            return "بقالك $dur سايق. خد استراحة واشرب حاجة"
        }
    }
}
