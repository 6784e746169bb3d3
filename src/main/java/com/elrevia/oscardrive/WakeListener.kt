/*
 * Listens for speech and passes recognized text to onText, using either the system
 * SpeechRecognizer or OfflineEars. start picks the engine and sets the shared flags. listen
 * schedules each recognition pass on the main looper, and onResults and onError call listen again
 * so continuous mode keeps restarting itself. In one-shot mode, a result, an error or the 10 s
 * timeout all go through finishOneShot, which stops the listener and delivers either the text or
 * onTimeout. stop tears down whichever engine is active, and every path reports status text
 * through onState.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.elrevia.oscardrive.logic.WakeCapturePolicy

// Wake-word listener built on the RecognizerIntent API:
//  - EXTRA_PREFER_OFFLINE is taken from VoiceDiag.preferOffline.
//  - Diagnostics log human-readable time gaps.
//  - oneShot: listens for a single command dictated straight after the wake word,
//    then stops; without it the listener keeps restarting itself.
//  - useEars: hands listening over to OfflineEars instead of the system recognizer.
//
// When onPartial != null, streaming partial results are delivered via onPartial,
// so the UI shows subtitles live.
class WakeListener(
    private val ctx: Context,
    private val onText: (List<String>) -> Unit,
    private val onState: (String) -> Unit,
    private val onPartial: ((List<String>) -> Unit)? = null,
) : RecognitionListener {

    /**
     * Set by a successful start and cleared by stop; it blocks a second start and turns late
     * recognizer callbacks and queued listen posts into no-ops.
     */
    var active = false
        private set

    private var sr: SpeechRecognizer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A separate handler lets the one-shot timeout survive listen's removeCallbacksAndMessages on
     * mainHandler, so only stop cancels it.
     */
    private val commandTimeoutHandler = Handler(Looper.getMainLooper())
    private var lang = "ar-EG"
    private var offline = true
    /**
     * Counts errors other than codes 6 and 7 since the last start or result; above 5, the retry
     * delay grows to 4 s.
     */
    private var errors = 0
    /**
     * Records which engine start chose, so stop knows whether to stop OfflineEars or tear down sr.
     */
    private var ears = false
    private var oneShot = false
    private var onTimeout: (() -> Unit)? = null

    fun start(
        lang: String,
        offline: Boolean,
        useEars: Boolean = false,
        oneShot: Boolean = false,
        onTimeout: (() -> Unit)? = null,
    ) {
        if (active) return
        this.oneShot = oneShot
        this.onTimeout = onTimeout
        if (useEars) {
            // When the offline model is missing, the one-shot state is reset so a later
            // finishOneShot cannot fire a stale onTimeout, and start returns with active still
            // false.
            if (!OfflineEars.installed(ctx, OfflineEars.langOf(lang))) {
                this.oneShot = false
                this.onTimeout = null
                onState("صوت أوسكار من غير نت لسه مانزلش — نزّله من شاشة 🎙️ Oscar")
                return
            }
            active = true
            ears = true
            OfflineEars.start(
                ctx,
                OfflineEars.langOf(lang),
                oneShot,
                { text ->
                    if (this.oneShot) finishOneShot(listOf(text)) else onText(listOf(text))
                },
                { st ->
                    if (!OfflineEars.listening) active = false
                    onState(st)
                },
                onPartial?.let { partial -> { p: String -> partial(listOf(p)) } },
                {
                    // OfflineEars reports an end without text here; in one-shot mode this becomes
                    // the timeout path through finishOneShot.
                    if (this.oneShot) finishOneShot(emptyList())
                },
            )
            return
        }
        ears = false
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            onState("الشاشة مافيهاش برنامج تعرّف على الكلام — نزّل «أوسكار يسمع من غير نت» من شاشة 🎙️ Oscar")
            return
        }
        // lang and offline are stored only on this path because listen reads them for every
        // Intent; the OfflineEars path passes the language directly.
        this.lang = lang; this.offline = offline
        active = true; errors = 0
        sr = SpeechRecognizer.createSpeechRecognizer(ctx).also { it.setRecognitionListener(this) }
        onState("🎙️ سامعك — قول «يا أوسكار»")
        // A one-shot command gives up after 10 s without a result.
        if (oneShot) commandTimeoutHandler.postDelayed({ finishOneShot(emptyList()) }, WakeCapturePolicy.COMMAND_MAX_WAIT_MS)
        // The first pass has no delay, though listen still defers it while Oscar or Speaker is
        // speaking.
        listen(0)
    }

    fun stop() {
        active = false; oneShot = false; onTimeout = null
        // Cleared before the engine check so a pending one-shot timeout never fires after stop, on
        // either path.
        commandTimeoutHandler.removeCallbacksAndMessages(null)
        if (ears) {
            ears = false
            OfflineEars.stop()
            onState("")
            return
        }
        mainHandler.removeCallbacksAndMessages(null)
        // Exceptions from a recognizer in a bad state are swallowed, so stop always reaches the
        // reset and the empty onState.
        try { sr?.cancel(); sr?.destroy() } catch (_: Exception) {}
        sr = null; onState("")
    }

    private fun finishOneShot(results: List<String>) {
        // Makes the result, error and timeout paths mutually exclusive: the first one clears
        // oneShot, and the others return here.
        if (!oneShot || !active) return
        // onTimeout is captured before stop() nulls it; an empty list invokes the saved callback,
        // while a non-empty list goes to onText.
        val timeout = onTimeout
        oneShot = false
        onTimeout = null
        stop()
        if (results.isEmpty()) timeout?.invoke() else onText(results)
    }

    private fun listen(delayMs: Long) {
        // Dropping earlier posts keeps at most one pass pending, so overlapping restarts from
        // onResults and onError collapse to the latest delay.
        mainHandler.removeCallbacksAndMessages(null)
        mainHandler.postDelayed({
            if (!active) return@postDelayed
            // Re-check right before listening so we never catch Oscar's own voice.
            val untilO = Oscar.speakingUntil - System.currentTimeMillis()
            // For example, if Oscar will speak for another 2000 ms, the pass is rescheduled for
            // 2300 ms and checked again then.
            if (untilO > 0) { listen(untilO + 300); return@postDelayed }
            val until = Speaker.speakingUntil - System.currentTimeMillis()
            if (until > 0) { listen(until + 300); return@postDelayed }
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, VoiceDiag.preferOffline(ctx, offline))
                .putExtra("calling_package", ctx.packageName)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, onPartial != null)
            if (oneShot) {
                // Only one-shot passes shorten the silence windows, to 1.5 s complete and 1 s
                // possibly complete, so a command ends soon after the user stops talking.
                i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500)
                i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1000)
            }
            // Reset on each pass so onResults measures from this start or from
            // onBeginningOfSpeech.
            startedMs = System.currentTimeMillis(); speechMs = 0
            try {
                sr?.startListening(i)
            } catch (_: Exception) {
                // If startListening throws, the recognizer is rebuilt and the pass retried after 2
                // s; if creation fails, sr stays null and the safe calls do nothing.
                recreate(); listen(2000)
            }
        }, delayMs)
    }

    private fun recreate() {
        try { sr?.cancel(); sr?.destroy() } catch (_: Exception) {}
        sr = try {
            SpeechRecognizer.createSpeechRecognizer(ctx).also { it.setRecognitionListener(this) }
        } catch (_: Exception) { null }
    }

    override fun onResults(results: Bundle?) {
        // A result ends any error streak.
        errors = 0
        val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
        if (oneShot) {
            finishOneShot(list)
            return
        }
        val now = System.currentTimeMillis()
        // The gap since speech began is shown in tenths of a second: 2345 ms becomes 23 / 10.0 =
        // 2.3. Without detected speech, it shows whole seconds since the pass started.
        val gap = if (speechMs > 0) "${(now - speechMs) / 100 / 10.0} ث بعد ما بدأت تتكلم"
                  else "${(now - startedMs) / 1000} ث"
        VoiceDiag.add(if (list.isEmpty()) "رجع فاضى ($gap)" else "سمع «${list.first()}» ($gap)")
        if (list.isNotEmpty()) onText(list)
        // Continuous mode always re-arms after 250 ms, even when the list was empty.
        listen(250)
    }

    override fun onError(error: Int) {
        // Errors arriving after stop or after a one-shot finish are ignored.
        if (!active) return
        if (oneShot) {
            finishOneShot(emptyList())
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                onState("محتاج إذن الميكروفون")
            return
        }
        // Codes 6 and 7 are not counted toward errors and are logged only if speech had begun in
        // this pass.
        if (error != 6 && error != 7) { errors++; VoiceDiag.add("خطأ: ${VoiceDiag.errorName(error)}") }
        else if (speechMs > 0) VoiceDiag.add(VoiceDiag.errorName(error))
        when (error) {
            // Client and busy errors rebuild the recognizer before retrying after 800 ms.
            SpeechRecognizer.ERROR_CLIENT,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> { recreate(); listen(800) }
            else -> {
                when (error) {
                    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_NETWORK,
                    SpeechRecognizer.ERROR_SERVER ->
                        onState("التعرّف على الكلام محتاج نت على الشاشة دى (أو نزّل اللغة Offline من إعدادات الشاشة)")
                    // A missing microphone permission ends continuous listening entirely instead
                    // of retrying.
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                        stop(); onState("محتاج إذن الميكروفون"); return
                    }
                }
                // Other errors retry after 300 ms, backing off to 4 s once more than five counted
                // errors have piled up without a result.
                listen(
                    if (errors > 5) 4000L
                    else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) 1200L
                    else 300L
                )
            }
        }
    }

    // Everything else is intentionally ignored.
    override fun onReadyForSpeech(params: Bundle?) {}
    /**
     * Marks when speech began, for the timing shown in onResults and for deciding whether codes 6
     * and 7 are logged.
     */
    override fun onBeginningOfSpeech() { speechMs = System.currentTimeMillis() }
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    /**
     * Both timestamps are set on each pass in listen; a speechMs of 0 means no speech was
     * detected.
     */
    private var speechMs = 0L
    private var startedMs = 0L

    // ترجمة نتائج partial لواجهة أوسكار الحية — بس لما أوسكار مش بيتكلم
    // (Oscar.speakingUntil).
    override fun onPartialResults(partialResults: Bundle?) {
        // Blank hypotheses are dropped; a null bundle, a null list or an all-blank list produces
        // no callback.
        val list = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.filter { it.isNotBlank() } ?: return
        if (list.isEmpty()) return
        if (System.currentTimeMillis() < Oscar.speakingUntil) return
        onPartial?.invoke(list)
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
