/*
 * Turns throwables into text reports and stores them in the app's files directory. Each report
 * holds a timestamp, the device maker and model, the Android release and API level, and the stack
 * trace. The handler set by install overwrites a single last-crash file with each uncaught crash
 * and also adds the report to a rolling history. nonFatal writes only to the history. take reads
 * the last-crash file once and then deletes it, while historyText reads the history and leaves it
 * in place.
 */
package com.elrevia.oscardrive

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * أي استثناء غير ملتقط بنسجّل الـ traceback بتاعه في ملف last_crash.txt في مجلد ملفات التطبيق،
 * وكمان في سجل الأعطال crash_history.txt.
 */
object CrashLog {
    private fun file(ctx: Context) =
        File(ctx.applicationContext.filesDir, "last_crash.txt")

    private fun report(e: Throwable, where: String): String {
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        return buildString {
            append("Oscar Drive 1.0.92 (192) · $ts\n")
            append("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})\n")
            // Only the first 12000 characters of the stack trace are kept, so a very deep trace
            // loses its bottom frames.
            append(where).append("\n\n").append(sw.toString().take(12000))
        }
    }

    // سجل الأعطال — كل عطل جديد بيتكتب في الأول، والملف محدود بـ 30000 حرف.
    private fun history(ctx: Context) = File(ctx.applicationContext.filesDir, "crash_history.txt")
    private fun remember(ctx: Context, text: String) {
        runCatching {
            val f = history(ctx)
            // The newest report is placed first, so the 30000-character cut removes the oldest
            // entries from the end. Any read or write error is swallowed and the history stays as
            // it was.
            f.writeText((text + "\n\n════════════\n\n" + (if (f.exists()) f.readText() else "")).take(30_000))
        }
    }
    /** تسجيل عطل غير قاتل (استثناء اتلقط عن عمد) في سجل الأعطال. */
    fun nonFatal(ctx: Context, where: String, e: Throwable): String {
        val text = report(e, "non-fatal · $where")
        remember(ctx, text)
        return text
    }
    /**
     * Returns null when the file is missing, holds only whitespace, or cannot be read.
     */
    fun historyText(ctx: Context): String? =
        runCatching { history(ctx).takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() } }.getOrNull()

    @Volatile private var installed = false
    fun install(ctx: Context) {
        // Stops a second install call from chaining the handler onto itself, which would write
        // every crash twice.
        if (installed) return
        installed = true
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val text = report(e, "thread: ${t.name}")
                file(app).writeText(text)
                remember(app, text)   // سجل دائم
            }
            // This runs even when writing failed, because runCatching above catches that error, so
            // the previous handler still gets the crash.
            prev?.uncaughtException(t, e)   // يكمّل السلوك الافتراضي (إغلاق الـ app)
        }
    }

    /** يرجّع نص آخر كراش ويمسح الملف، أو null لو مفيش. */
    fun take(ctx: Context): String? {
        val f = file(ctx)
        if (!f.exists()) return null
        // If reading fails, null is returned and the file is not deleted.
        return try { f.readText().also { f.delete() } } catch (_: Exception) { null }
    }
}
