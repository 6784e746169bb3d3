/*
 * Speaks Arabic prompts through Android's TextToSpeech engine. Each request first goes through
 * Etiquette, which looks at whether a call is active: dropped requests run their callback at once,
 * waiting ones are queued for flushWaiting, and spoken ones take transient ducking audio focus.
 * init must run first. Once the engine starts, it sets the language and the progress listener,
 * then speaks the held pending sentence. Finished utterance ids lead back to callbacks in
 * completions, and done() releases focus once the engine falls silent. A refused sentence or a
 * failed start shuts the engine down and retries.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.elrevia.oscardrive.logic.Etiquette
import com.elrevia.oscardrive.logic.SpeechDecision
import com.elrevia.oscardrive.logic.SpeechKind
import java.util.LinkedHashMap
import java.util.Locale

object Speaker {

    // مسئول عن النطق بالعربي: صفارة، إذن الصوت، آداب الكلام وقت المكالمات (Etiquette)،
    // وإعادة تشغيل محرّك النطق تلقائياً لو وقع.

    private var tts: TextToSpeech? = null
    @Volatile
    var status: String = "بيجهّز…"
        private set
    // الوقت التقديري اللى النطق الحالي هيخلص فيه
    @Volatile
    var speakingUntil = 0L
        private set

    /**
     * Holds a single sentence; a second call before the engine is ready replaces it, its kind and
     * its callback.
     */
    private var pending: String? = null
    private var pendingKind = SpeechKind.ANSWER
    private var pendingCompletion: (() -> Unit)? = null
    /**
     * Maps utterance ids to callbacks; complete() removes and runs each one exactly once.
     */
    private val completions = LinkedHashMap<String, () -> Unit>()
    /**
     * While this lies in the future, new sentences use QUEUE_ADD, so a running safety warning is
     * not flushed.
     */
    @Volatile
    private var safetyUntil = 0L
    private data class WaitingSpeech(val at: Long, val text: String, val onDone: (() -> Unit)?)
    private val waiting = ArrayList<WaitingSpeech>()
    private var audioFocus: android.media.AudioFocusRequest? = null
    /**
     * Counts engine starts since the last reset and also scales the delay in retry.
     */
    private var attempts = 0
    private var tone: ToneGenerator? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var audioManager: AudioManager? = null

    fun init(ctx: Context) {
        if (appContext != null) return           // اتفتح مرة واحدة
        appContext = ctx.applicationContext
        audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // On failure tone stays null, and beep() then does nothing.
        try { tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90) } catch (_: Exception) {}
        create(appContext!!)
    }

    fun beep() {
        try { tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 350) } catch (_: Exception) {}
    }

    fun inCall(): Boolean {
        // Before init there is no AudioManager, so a call is never assumed.
        val am = audioManager ?: return false
        return am.mode == AudioManager.MODE_IN_CALL ||
            am.mode == AudioManager.MODE_IN_COMMUNICATION
    }

    fun allowed(kind: SpeechKind): Boolean =
        Etiquette.decide(kind, inCall()) == SpeechDecision.SPEAK

    fun flushWaiting() {
        if (waiting.isEmpty() || inCall()) return
        val now = System.currentTimeMillis()
        // Entries older than 600,000 ms (ten minutes) are discarded rather than spoken late.
        val current = waiting.filter { (now - it.at) <= Etiquette.WAIT_MAX_MS }
        waiting.clear()
        if (current.isNotEmpty()) {
            // Queued sentences become one utterance joined by ". ", and a single callback runs all
            // their onDone handlers together.
            say(current.joinToString(". ") { it.text }, beep = true, onDone = {
                current.mapNotNull { it.onDone }.forEach { it() }
            })
        }
    }

    fun say(
        text: String,
        beep: Boolean = false,
        kind: SpeechKind = SpeechKind.ANSWER,
        onDone: (() -> Unit)? = null,
    ) {
        when (Etiquette.decide(kind, inCall())) {
            SpeechDecision.DROP -> {
                onDone?.invoke()
                return
            }
            SpeechDecision.WAIT -> {
                waiting.add(WaitingSpeech(System.currentTimeMillis(), text, onDone))
                // At most five entries are kept; the oldest is removed first.
                while (waiting.size > 5) waiting.removeAt(0)
                return
            }
            SpeechDecision.SPEAK -> Unit
        }
        if (beep) this.beep()
        // المحرك لسه مش جاهز — الجملة تتقال أول ما يجهز
        val t = tts
        // The beep has already played, so the replay from create() passes beep = false.
        if (t == null || !ready) {
            pending = text
            pendingKind = kind
            pendingCompletion = onDone
            return
        }
        // Focus is requested before speaking and released by abandon() from done().
        request()
        val now = System.currentTimeMillis()
        // The length is a rough estimate. For example, 20 characters give 1500 + 20*90 = 3300 ms.
        val addSpeechTime = (1500 + text.length * 90L)
        val mode = if (safetyUntil > now) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        speakingUntil = if (mode == TextToSpeech.QUEUE_FLUSH) {
            now + addSpeechTime
        } else {
            // When queued, the estimate extends from the later of the current end and now.
            maxOf(speakingUntil, now) + addSpeechTime
        }
        if (kind == SpeechKind.SAFETY) safetyUntil = speakingUntil
        // The "od-s-" prefix lets done() recognise when a safety utterance has finished.
        val id = (if (kind == SpeechKind.SAFETY) "od-s-" else "od-") + now
        if (onDone != null) completions[id] = onDone
        val ok = t.speak(text, mode, null, id)
        if (ok == TextToSpeech.SUCCESS) return
        // The callback is removed and run at once, so a caller waiting on it is not left hanging.
        completions.remove(id)
        onDone?.invoke()
        status = "محرّك النطق رفض الجملة — بيعيد التشغيل"
        if (!beep) this.beep()
        appContext?.let {
            attempts = 0               // عدّاد المحاولات يبدأ من الأول
            retry(it)
        }
    }

    /**
     * Each retry shuts the old engine down and clears ready. The delay is attempts*5000 ms: after
     * the first start fails it is 5000 ms, after the second it is 10000 ms, and after the third no
     * further start is scheduled.
     */
    private fun retry(app: Context) {
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null; ready = false
        if (attempts >= 3) {
            status = "محرّك النطق مش شغّال — التنبيه بالبيب بس. شوف إعدادات الشاشة ← تحويل النص لكلام"
            return
        }
        mainHandler.postDelayed({ create(app) }, attempts * 5_000L)
    }

    private fun create(app: Context) {
        // Incremented before the engine exists, so the status and retry code see this attempt's
        // number.
        attempts++
        tts = TextToSpeech(app) { s ->
            val engine = tts ?: return@TextToSpeech  // اتقفل خلاص
            if (s != TextToSpeech.SUCCESS) {
                status = "محرّك النطق ماشتغلش (محاولة ${attempts})"
                retry(app); return@TextToSpeech
            }
            // If Egyptian Arabic fails, plain Arabic is tried. A negative result means the
            // language is missing or unsupported, and ready stays false.
            var langRes = engine.setLanguage(Locale.forLanguageTag("ar-EG"))
            if (langRes < 0) langRes = engine.setLanguage(Locale.forLanguageTag("ar"))
            ready = langRes >= 0
            status = if (ready) "جاهز ✓"
                else "مفيش صوت عربى فى محرّك النطق — نزّله من إعدادات الشاشة"
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            // Normal end, error and stop all go through complete() on the main thread, where say
            // also runs, so every registered callback is released.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { mainHandler.post { complete(id) } }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    mainHandler.post { complete(id) }
                    status = "آخر جملة ماتقالتش (خطأ من محرّك النطق)"
                }
                override fun onStop(id: String?, interrupted: Boolean) { mainHandler.post { complete(id) } }
            })
            pending?.let {
                val cb = pendingCompletion
                pending = null
                pendingCompletion = null
                say(it, beep = false, kind = pendingKind, onDone = cb)
            }
        }
    }

    /**
     * done() runs before the callback, so the timing fields are already updated when the callback
     * runs.
     */
    internal fun complete(id: String?) {
        done(id)
        id?.let { completions.remove(it)?.invoke() }
    }

    private fun done(id: String?) {
        val engine = tts
        // If the engine is still speaking, another utterance is queued. Only the safety flag is
        // cleared, and focus is kept.
        if (engine?.isSpeaking == true) {
            if (id?.startsWith("od-s-") == true) safetyUntil = 0
            return
        }
        speakingUntil = 0
        safetyUntil = 0
        abandon()
    }

    // جملة تجربة: بتنطق تنبيه أمان وترجع حالة النطق ومستوى الصوت
    fun testLine(): String {
        val am = audioManager
        val vol = am?.let {
            "${it.getStreamVolume(AudioManager.STREAM_MUSIC)}/${it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
        } ?: "؟"
        // Spoken as SAFETY, so it passes through Etiquette under that kind and sets safetyUntil.
        say("خلّى بالك، مطب بعد 100 متر", beep = true, kind = SpeechKind.SAFETY)
        return "النطق: $status · مستوى الصوت (الوسائط): $vol" +
            if (inCall()) " · الشاشة فاكرة إن فيه مكالمة" else ""
    }

    private fun request() {
        val am = audioManager ?: return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The request is stored in audioFocus so that abandon() releases that same request on
            // API 26 and above.
            val focusRequest = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            ).setAudioAttributes(
                AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            ).build()
            audioFocus = focusRequest
            am.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
        }
    }

    private fun abandon() {
        val am = audioManager ?: return
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            am.abandonAudioFocus(null)
            return
        }
        audioFocus?.let { am.abandonAudioFocusRequest(it) }
    }

    /**
     * True only after a successful start with an Arabic voice; retry() sets it back to false.
     */
    val available: Boolean get() = ready
    private var ready = false
}
