/*
 * Gives the app offline speech recognition with Vosk, using one model pack per language that is
 * downloaded once into filesDir/vosk/<lang> and counts as installed when a .ok marker exists.
 * download runs on a worker thread: it streams the zip through a byte-counting stream that reports
 * progress, unpacks it into a .part folder, renames that folder into place and writes the marker
 * last. start loads or reuses the cached Model on a worker thread, then hands a SpeechService to
 * the main thread. stop cancels the command timers and tears the service down. listening,
 * downloading and progress are read across threads, and callbacks are posted to the main looper.
 */
package com.elrevia.oscardrive

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elrevia.oscardrive.logic.WakeCapturePolicy
import java.io.File
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.SpeechService

/**
 * 🎙️ OfflineEars — "ودانه من غير نت".
 *
 * محرّك Vosk الأوفلاين + حزمة لكل لغة بتتنزّل مرة واحدة.
 */
object OfflineEars {

    // ar = نموذج MGB-2، en = النموذج الإنجليزي الصغير.
    data class Pack(val lang: String, val url: String, val sizeMb: Int, val minRamMb: Int)

    /**
     * Keyed by the codes langOf returns; sizeMb drives the disk check in download and minRamMb the
     * memory check before start loads a model.
     */
    val PACKS = mapOf(
        "ar" to Pack(
            "ar", "https://alphacephei.com/vosk/models/vosk-model-ar-mgb2-0.4.zip", 318, 600),
        "en" to Pack(
            "en", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip", 40, 200),
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Assigned only on the main thread inside start's post, and cleared by stop.
     */
    private var service: SpeechService? = null

    // الأمر المعزول (oneShot): مهلة صمت + مهلة حد أقصى.
    private val commandTimer = Handler(Looper.getMainLooper())
    /**
     * Both pending Runnables are kept so stop can remove them from commandTimer before they fire.
     */
    private var commandSilenceTimeout: Runnable? = null
    private var commandOverallTimeout: Runnable? = null
    /**
     * Set true by start before its worker thread runs. The main-thread post checks it and the
     * start count, so a stop or a later start arriving while the model loads shuts the new service
     * down instead of keeping it.
     */
    @Volatile
    var listening = false
        private set
    /** Counts starts on the main thread; only the latest start's service is kept. */
    private var starts = 0
    /**
     * Paired with modelLang so only one model is held at a time, and a start for the same language
     * reuses it without reloading.
     */
    private var model: Model? = null

    private var modelLang: String? = null
    // @Volatile: التنزيل والاستماع بيشتغلوا في ثريدات مختلفة.
    @Volatile
    var downloading: String? = null
        private set
    @Volatile
    var progress: String = ""
        private set

    /**
     * Any tag starting with "en", such as "en-US", maps to "en"; everything else, including an
     * empty string, maps to "ar".
     */
    fun langOf(voiceLang: String) = if (voiceLang.startsWith("en")) "en" else "ar"

    private fun dir(ctx: Context, lang: String) = File(ctx.filesDir, "vosk/$lang")
    /**
     * The marker is written only after the unpacked folder is renamed into place, so an
     * interrupted install never counts as installed.
     */
    fun installed(ctx: Context, lang: String) =
        File(dir(ctx, lang), ".ok").exists()

    /**
     * 🛡️ الرام المتاحة فعلًا (availMem) بالميجا.
     */
    fun freeRamMb(ctx: Context): Long {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // Integer division truncates to whole MB, e.g. 1,610,612,736 bytes gives 1536.
        return mi.availMem / (1024 * 1024)
    }

    /** المساحة الفاضية في storage التطبيق بالميجا. */
    fun freeDiskMb(ctx: Context): Long =
        android.os.StatFs(ctx.filesDir.path).availableBytes / (1024 * 1024)

    /** بينزّل الحزمة ويفك ضغطها. onProgress = حالة حية في الواجهة. */
    fun download(
        ctx: Context, lang: String,
        onProgress: (String) -> Unit, done: (ok: Boolean, msg: String) -> Unit,
    ) {
        // These early failures call done synchronously on the caller's thread, not through the
        // main handler.
        val pack = PACKS[lang] ?: return done(false, "لغة مش معروفة")
        if (downloading != null) return done(false, "فيه تنزيل شغّال")
        // 🛡️ الفضاء كفاية قبل ما نبدأ — الزيب نفسه + الفك وراه (~3×).
        if (freeDiskMb(ctx) < pack.sizeMb * 3L) {
            // For "ar" that is 318 × 3 = 954 MB required free.
            return done(false, "المساحة الفاضية مش كفاية (محتاج ~${pack.sizeMb * 3} ميجا)")
        }
        // Set before the thread starts so a second call is rejected at once; it is cleared on both
        // the success and the failure path.
        downloading = lang
        Thread {
            // Wiped and recreated so files left by an interrupted earlier run do not mix with the
            // new unpack.
            val tmp = File(ctx.applicationContext.filesDir, "vosk/$lang.part").apply {
                deleteRecursively()
                mkdirs()
            }
            val result = try {
                var url = java.net.URL(pack.url)
                var redirects = 0
                var code: Int
                var conn: java.net.HttpURLConnection
                // 3xx responses are followed by hand, resolving Location against the current URL.
                // Redirects 0–4 pass, so five are followed; a sixth 3xx breaks out and then fails
                // the 200 check.
                do {
                    conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                        connectTimeout = 20000; readTimeout = 60000
                        instanceFollowRedirects = true
                    }
                    code = conn.responseCode
                    if (code in 300..399 && redirects++ < 5) {
                        url = java.net.URL(url, conn.getHeaderField("Location")); conn.disconnect()
                    } else break
                } while (true)
                if (code != 200) throw IllegalStateException("HTTP $code")
                // This is -1 when the server sends no length, which switches progress from percent
                // to downloaded megabytes.
                val total = conn.contentLengthLong
                var got = 0L
                var lastShown = -1
                // Counts bytes as the zip reader pulls them; e.g. 20 MB of a 40 MB file gives 50.
                // A report is posted only when the number changes, so percent mode posts about 101
                // times.
                val input: java.io.InputStream = object : java.io.FilterInputStream(conn.inputStream) {
                    override fun read(b: ByteArray, off: Int, len: Int): Int {
                        val n = super.read(b, off, len)
                        if (n > 0) {
                            got += n
                            val pct = if (total > 0) (got * 100 / total).toInt()
                            else (got / (1024 * 1024)).toInt()
                            if (pct != lastShown) {
                                lastShown = pct
                                report(
                                    onProgress, if (total > 0) "بينزّل… $pct٪" else "بينزّل… $pct ميجا"
                                )
                            }
                        }
                        return n
                    }
                }.buffered()
                java.util.zip.ZipInputStream(input).use { zin ->
                    while (true) {
                        val e = zin.nextEntry ?: break
                        // Drops the zip's top folder: "model/am/final.mdl" becomes "am/final.mdl".
                        // The top folder entry itself yields "" and is skipped, as is any name
                        // containing "..".
                        val rel = e.name.substringAfter('/', "")
                        if (rel.isEmpty() || rel.contains("..")) continue
                        val dst = File(tmp, rel)
                        if (e.isDirectory) dst.mkdirs()
                        else {
                            dst.parentFile?.mkdirs(); dst.outputStream().use { zin.copyTo(it) }
                        }
                    }
                }
                // أول فولدر في الزيب بيتشال؛ الفولدر الجاهز بياخد اسم اللغة.
                val real = dir(ctx.applicationContext, lang)
                // The old install is removed first so the rename can take its name; a failed
                // rename throws into the catch, which deletes tmp.
                real.deleteRecursively()
                if (!tmp.renameTo(real)) throw IllegalStateException("rename")
                // Written last, with the pack URL as its content; its presence is what installed
                // checks.
                File(real, ".ok").writeText(pack.url)
                true to "اتنزّل ✓ — أوسكار بيسمع من غير نت"
            } catch (e: Exception) {
                tmp.deleteRecursively() // مافيش حاجة مكسورة تفضل على التليفون
                false to "التنزيل وقف (${e.message ?: "نت"}) — جرّب تانى وفيه نت"
            }
            // Cleared on the worker thread before done is posted, so done can start a new
            // download.
            downloading = null
            main.post { done(result.first, result.second) }
        }.start()
    }

    /**
     * Keeps the latest text in progress so it can be read later, then delivers it on the main
     * thread.
     */
    private fun report(cb: (String) -> Unit, t: String) {
        progress = t
        main.post { cb(t) }
    }

    /**
     * Stops any session first, and closes the cached model only if it belongs to this language.
     * Deleting the folder removes .ok, so installed turns false.
     */
    fun remove(ctx: Context, lang: String) {
        stop()
        if (modelLang == lang) {
            model?.close(); model = null; modelLang = null
        }
        dir(ctx, lang).deleteRecursively()
    }

    /**
     * بيسمع ويبعت النص لـ [onText]. لو [oneShot] بيقف بعد أول جملة، وبيستدعي
     * [onTimeout] بعد مهلة الصمت أو الحد الأقصى.
     */
    fun start(
        ctx: Context,
        lang: String,
        oneShot: Boolean,
        onText: (String) -> Unit,
        onState: (String) -> Unit,
        onPartial: ((String) -> Unit)? = null,
        onTimeout: (() -> Unit)? = null,
    ) {
        // Returns after only onState; listening and any running session are left untouched.
        if (!installed(ctx, lang)) {
            onState(
                "صوت أوسكار من غير نت لسه مانزلش — نزّله من شاشة 🎙️ Oscar",
            ); return
        }
        // Tears down the previous session and its timers before the new one starts.
        stop()
        listening = true
        val id = ++starts
        val app = ctx.applicationContext
        Thread {
            try {
                // Reuses the cached model for the same language. Otherwise it checks RAM, using a
                // 300 MB default for a language missing from PACKS, closes the old model and loads
                // from disk.
                val m = model?.takeIf { modelLang == lang } ?: run {
                    // 🛡️ نتحقق من الرام الأول قبل تحميل الموديل.
                    val minRamMb = PACKS[lang]?.minRamMb ?: 300
                    val free = freeRamMb(app)
                    if (free < minRamMb) {
                        // Thrown on purpose so the dedicated catch below reports low memory rather
                        // than a generic failure.
                        throw OutOfMemoryError("free $free < $minRamMb")
                    }
                    model?.close(); model = null
                    Model(dir(app, lang).path).also { model = it; modelLang = lang }
                }
                // The recognizer and the service must use the same 16000 Hz sample rate.
                val rec = Recognizer(m, 16000f)
                val svc = SpeechService(rec, 16000f)
                main.post {
                    if (!listening || id != starts) {
                        svc.shutdown()
                        return@post
                    } // اتلغى وإحنا بنصحى
                    service = svc
                    onState(if (oneShot) "🎙️ اتكلّم…" else "🎙️ سامعك — قول «يا أوسكار» (من غير نت)")
                    svc.startListening(object : org.vosk.android.RecognitionListener {
                        override fun onResult(hypothesis: String?) {
                            val t = textOf(hypothesis)
                            // Final results are dropped until the current time reaches
                            // Oscar.speakingUntil. In oneShot, stop runs before onText so only one
                            // sentence is delivered.
                            if (t.isNotBlank() && System.currentTimeMillis() >= Oscar.speakingUntil) {
                                if (oneShot) stop() // الجملة الأولى بتكفي
                                onText(t)
                            }
                        }

                        override fun onPartialResult(hypothesis: String?) {
                            if (onPartial == null ||
                                System.currentTimeMillis() < Oscar.speakingUntil
                            ) return
                            val t = try {
                                org.json.JSONObject(hypothesis ?: "{}").optString("partial", "")
                            } catch (e: Exception) { "" }
                            if (t.isBlank()) return
                            onPartial(t)
                            // إعادة تشغيل لمهلة الصمت عند كل جزء جديد يوصل.
                            if (!oneShot) return
                            // Rescheduled on every non-blank partial, so it fires 1500 ms after
                            // the last one. It is first armed only once speech begins, so initial
                            // silence is left to the 10 s timer or the service's own timeout.
                            commandSilenceTimeout?.let { commandTimer.removeCallbacks(it) }
                            commandSilenceTimeout = Runnable {
                                if (listening) { stop(); onTimeout?.invoke() }
                            }.also { commandTimer.postDelayed(it, WakeCapturePolicy.COMMAND_SILENCE_MS) }
                        }

                        override fun onFinalResult(hypothesis: String?) {}
                        // In oneShot, onTimeout also runs so the caller's command flow ends even
                        // on a microphone failure.
                        override fun onError(e: Exception?) {
                            stop()
                            onState("المايكروفون مش متاح (${e?.message ?: "خطأ"})")
                            if (oneShot) onTimeout?.invoke()
                        }

                        override fun onTimeout() {
                            if (oneShot) {
                                stop(); onTimeout?.invoke()
                            }
                        }
                    })
                    // Posted once when listening begins and never rescheduled, e.g. partials every
                    // 500 ms keep pushing back the silence timer, but this one still ends the
                    // command at 10 s.
                    if (oneShot) {
                        // مهلة "صمت" (1.5s) + مهلة "حد أقصى" (10s) — الحد الأقصى
                        // بيتفعل حتى لو الطلب كان طويل متواصل من غير صمت كفاية.
                        val overall = Runnable {
                            if (listening) {
                                stop(); onTimeout?.invoke()
                            }
                        }
                        commandOverallTimeout = overall
                        commandTimer.postDelayed(overall, WakeCapturePolicy.COMMAND_MAX_WAIT_MS)
                    }
                }
            } catch (e: OutOfMemoryError) {
                listening = false
                // Closes and drops the cached model so the next start tries loading the model again.
                model?.close(); model = null; modelLang = null // يعاد تحميله بعدين
                main.post {
                    onState(
                        "الرامات الفاضية مش كفاية لمحرّك الصوت دلوقتى — اقفل تطبيقات تانية وجرّب، أو استخدم الأزرار",
                    )
                }
            } catch (e: Exception) {
                listening = false
                main.post { onState("محرّك الصوت ماشتغلش (${e.message ?: "خطأ"})") }
            }
        }.start()
    }

    /**
     * Can be called while idle, since every step is null-guarded; exceptions from the service's
     * stop or shutdown are swallowed.
     */
    fun stop() {
        listening = false
        commandSilenceTimeout?.let { commandTimer.removeCallbacks(it) }
        commandOverallTimeout?.let { commandTimer.removeCallbacks(it) }
        commandSilenceTimeout = null
        commandOverallTimeout = null
        service?.let {
            try {
                it.stop(); it.shutdown()
            } catch (_: Exception) {
            }
        }
        service = null
    }

    /**
     * Returns "" for null, for malformed JSON and when there is no "text" field.
     */
    private fun textOf(json: String?): String = try {
        org.json.JSONObject(json ?: "{}").optString("text", "")
    } catch (e: Exception) {
        ""
    }
}
