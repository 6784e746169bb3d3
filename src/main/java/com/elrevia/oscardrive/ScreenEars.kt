/*
 * Decides whether the wake listener should use the offline recogniser, and starts or stops that
 * listener for whichever screen is in front. Screens publish their handlers through the shared
 * volatile sink and partialSink fields. sink must be set before start, because start returns null
 * while it is null. The listener that start returns is the caller's to keep and later hand to
 * stop.
 */
package com.elrevia.oscardrive

import android.app.Activity
import android.content.Context

/**
 * USE_EARS — one place that decides whether the mic-based listener
 * is allowed to be installed on a screen.
 *
 * Gated by the user's engine choice, not just by whether the offline model
 * happens to be on disk:
 *  • engine 1 → never
 *  • engine 2 → always
 *  • otherwise → only when [OfflineEars.installed]
 */
object ScreenEars {

    /** Should this setup install a WakeListener at all? */
    fun useEars(ctx: Context, p: Prefs): Boolean = when (p.voiceEngine) {
        1 -> false
        2 -> true
        else -> OfflineEars.installed(ctx, OfflineEars.langOf(p.voiceLang))
    }

    /**
     * The canonical listener setup: create + start on [a] when voice wake is
     * on, the screen's parser is attached ([sink]) and mic permission is
     * granted; null else. Callers keep the returned reference and pass it
     * to [stop].
     */
    fun start(a: Activity): WakeListener? {
        try {
            val p = Prefs(a)
            if (!p.voiceWake || sink == null ||
                a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) return null
            // The sinks are read on every callback, so a screen may swap them later.
            val l = WakeListener(
                a, { heard -> sink?.invoke(heard) }, {},
                { part -> partialSink?.invoke(part) }
            )
            l.start(p.voiceLang, p.voiceOffline, useEars(a, p))
            return l
        } catch (e: Throwable) {
            // Any failure, from reading Prefs to starting the listener, is logged and turned into
            // null, so the screen carries on without voice.
            CrashLog.nonFatal(a, "ScreenEars.start", e)
            return null
        }
    }

    /**
     * Accepts the null that start may return, and a throwing stop is logged rather than passed to
     * the caller.
     */
    fun stop(a: Activity, w: WakeListener?) {
        try { w?.stop() } catch (e: Throwable) {
            CrashLog.nonFatal(a, "ScreenEars.stop", e)
        }
    }

    /** Routes recognised text into the current wake screen. */
    @Volatile var sink: ((List<String>) -> Unit)? = null
    /** Optional: streaming partial transcript so a screen can show what's heard live. */
    @Volatile var partialSink: ((List<String>) -> Unit)? = null
}
