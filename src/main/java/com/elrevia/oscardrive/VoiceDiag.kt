/*
 * Keeps a shared in-memory log of recent microphone diagnostics and maps SpeechRecognizer error
 * codes to short Arabic labels. add and recent lock on the object, so any thread sees a consistent
 * list. The online checks query ConnectivityManager on every call.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.net.ConnectivityManager
import android.speech.SpeechRecognizer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * تشخيص الميكروفون — آخر ١٢ سطر بالوقت
 */
object VoiceDiag {
    /**
     * The newest entry is first, and add trims the deque back to 12 after each insert.
     */
    private val lines = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized add.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    // كل وصول للقايمة متزامن
    @Synchronized
    fun add(s: String) { lines.addFirst("${fmt.format(Date())}  $s"); while (lines.size > 12) lines.removeLast() }

    // نسخة من القايمة
    @Synchronized
    fun recent(): List<String> = lines.toList()

    // يفرض الأوفلاين بس لو مسموح والجهاز فعلاً فاصل نت
    fun preferOffline(ctx: Context, allowOffline: Boolean) = allowOffline && !online(ctx)

    /**
     * Any exception, such as a SecurityException, counts as offline.
     */
    fun online(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    } catch (e: Exception) { false }

    /**
     * Codes not listed fall back to showing the raw number.
     */
    fun errorName(e: Int) = when (e) {
        SpeechRecognizer.ERROR_AUDIO -> "الميكروفون مابعتش صوت"
        SpeechRecognizer.ERROR_CLIENT -> "خطأ فى البرنامج (هيتعاد)"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "إذن الميكروفون"
        SpeechRecognizer.ERROR_NETWORK -> "مفيش نت"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "النت بطىء (timeout)"
        SpeechRecognizer.ERROR_NO_MATCH -> "سمع صوت ومافهموش كلام"
        SpeechRecognizer.ERROR_SERVER -> "سيرفر جوجل رفض"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "سكوت"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "برنامج التعرّف مشغول (هيتعاد)"
        else -> "خطأ $e"
    }
}
