/*
 * Plays the assistant's recorded voice lines and falls back to Speaker TTS for anything without a
 * clip on disk. init loads the line texts, then copies bundled clips into app storage on a single
 * background executor. downloadPack and setCustom also run on that executor, fetching or
 * generating clips. say, sayThen and sayWarning look up a clip through the text-to-filename map
 * kept in Prefs per voice, play it through one shared MediaPlayer, and record an estimated end
 * time in speakingUntil. init must run before the other methods that read app or prefs.
 */
package com.elrevia.oscardrive

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.elrevia.oscardrive.logic.SpeechKind
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The designed assistant voice. Pre-generated voice lines (ar + en) are
 * unpacked from the APK or downloaded from the server and played by
 * MediaPlayer; anything not in the pack falls back to the built-in TTS.
 */
object Oscar {
    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    private lateinit var app: Context
    private lateinit var prefs: Prefs
    /**
     * Maps a line id to an object of per-language arrays of texts. It stays empty if the asset is
     * missing or malformed, so texts() then returns empty lists.
     */
    private var lines = JSONObject()
    /**
     * Only one clip plays at a time, because play releases this player before creating the next
     * one.
     */
    private var player: MediaPlayer? = null
    /** The follow-up of the clip that plays now. */
    private var playerAfter: (() -> Unit)? = null
    /**
     * A single thread runs bundled installs, downloads and custom generation one after another in
     * submission order. This keeps their read-modify-write of the Prefs map from overlapping.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * User-facing status text. It stays empty until a bundled install or a download sets it.
     */
    @Volatile var packStatus = ""
        private set
    /**
     * Epoch millis until which Oscar's own voice is expected to still be
     * coming out of the speaker.
     */
    @Volatile var speakingUntil = 0L
        private set

    fun init(ctx: Context) {
        // A repeated call returns here, so the lines are loaded and the bundled install is queued
        // only once.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        prefs = Prefs(app)
        lines = try {
            JSONObject(
                app.assets.open("oscar_lines.json").bufferedReader().use { it.readText() },
            ).getJSONObject("lines")
        } catch (_: Exception) {
            JSONObject()
        }
        // Unpack the bundled voice clips (if present) AFTER init.
        ensureBundled()
    }

    /**
     * Copy the voice pack shipped inside the APK (assets/voice/<pack>/) into
     * files/voice/<pack>/ on the background executor and register the bundled
     * text->file mapping. Idempotent: keeps a clip that already exists on disk
     * and only writes the mapping for lines that are actually present in this APK.
     */
    fun ensureBundled() {
        // Before init, prefs is not set, so the call is a no-op.
        if (!::app.isInitialized) return
        // Off the main thread so copying the bundled clips doesn't block startup.
        io.execute { installBundled(prefs.oscarVoice) }
    }

    /**
     * The manifest nests lines, then period, then language, then an array of objects. In each
     * object, f is a filename inside the voice directory and t is the spoken text used as the
     * lookup key.
     */
    private fun installBundled(voice: String) {
        try {
            val raw = app.assets.open("voice/$voice/manifest.json")
                .bufferedReader().use { it.readText() }
            val lines = JSONObject(raw).getJSONObject("lines")
            val dir = File(app.filesDir, "voice/$voice").apply { mkdirs() }
            // The stored map is read once, updated in place, and written back only if something
            // changed.
            val map = prefs.voiceFiles(voice)
            var added = 0
            for (period in lines.keys()) {
                val per = lines.getJSONObject(period)
                for (lang in listOf("ar", "en")) {
                    val arr = per.optJSONArray(lang) ?: continue
                    for (i in 0 until arr.length()) {
                        val it = arr.getJSONObject(i)
                        val f = it.optString("f", "")
                        val t = it.optString("t", "")
                        if (f.isEmpty() || t.isEmpty()) continue
                        val target = File(dir, f)
                        if (!target.exists()) {
                            // The clip is copied under a .part name and then renamed, so a
                            // half-copied file never sits under the name fileFor would return.
                            val tmp = File(dir, "$f.part")
                            // A line whose clip this APK does not ship is skipped.
                            try {
                                app.assets.open("voice/$voice/$f").use { input ->
                                    tmp.outputStream().use { output -> input.copyTo(output) }
                                }
                            } catch (_: java.io.FileNotFoundException) { continue }
                            tmp.renameTo(target)
                        }
                        // Counts new or changed mappings. For example, if t already maps to a.mp3
                        // and the manifest says b.mp3, the entry is overwritten and added becomes
                        // 1.
                        if (map.optString(t, "") != f) { map.put(t, f); added++ }
                    }
                }
            }
            if (added > 0) prefs.setVoiceFiles(voice, map)
            // Sets the status only while it is still empty, so it never replaces a download
            // message.
            if (map.length() > 0 && packStatus.isEmpty()) {
                packStatus = "صوت أوسكار جاهز ✓ ${map.length()} جملة (جوّه التطبيق)"
            }
        } catch (_: Exception) {
            // No bundled pack in this APK (or IO error) — server download /
            // TTS fallback still covers it. Stay silent, never crash.
        }
    }

    /**
     * Any voiceLang starting with "en", such as "en-US", gives "en"; every other value gives "ar".
     */
    val lang get() = if (prefs.voiceLang.startsWith("en")) "en" else "ar"

    fun ids(): List<String> = lines.keys().asSequence().toList()

    /**
     * An unknown id or a missing language yields an empty list.
     */
    fun texts(id: String, l: String = Oscar.lang): List<String> {
        val o = lines.optJSONObject(id) ?: return emptyList()
        val arr = o.optJSONArray(l) ?: return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }

    private fun voiceDir() = File(app.filesDir, "voice/${prefs.oscarVoice}").apply { mkdirs() }
    /**
     * The file name includes voice, language and id, so changing the voice or language looks up a
     * different file.
     */
    private fun customFile(id: String) = File(
        app.filesDir,
        "voice/custom/${prefs.oscarVoice}-$lang-$id.mp3",
    )

    /** Speak a canonical line (custom text if set, else a random bundled one),
     *  optionally followed by a dynamic TTS chunk. The recorded clip is played
     *  when it is on disk and TTS-only mode is off; otherwise the line and the
     *  chunk go to TTS together. The dynamic chunk always rides on TTS. */
    fun say(id: String, extra: String? = null, kind: SpeechKind = SpeechKind.ANSWER) {
        // Speech of a kind the Speaker disallows is dropped without any callback.
        if (!::app.isInitialized || !Speaker.allowed(kind)) return
        if (!prefs.oscarReplies) {
            // Quiet mode: canonical voice disabled — speak only dynamic chunks.
            if (extra != null) Speaker.say(extra)
            return
        }

        val customLine = prefs.customLine(id, lang)
        // With no custom text and no bundled texts, picked becomes an empty string.
        val picked = customLine ?: texts(id).randomOrNull().orEmpty()
        // A custom line only ever plays its own generated file, never a clip from the bundled map.
        val f = when {
            prefs.ttsOnly -> null
            customLine != null -> customFile(id).takeIf { it.exists() }
            else -> fileFor(picked)
        }
        // Estimate: 2500 ms plus 80 ms per character. For example, a 20-character line with a
        // 10-character extra gives 2500 + 30 × 80 = 4900 ms.
        speakingUntil = System.currentTimeMillis() + 2500 +
            (picked.length + (extra?.length ?: 0)) * 80L
        if (f != null && f.exists()) {
            play(f) { extra?.let { Speaker.say(it) } }
        } else {
            // Blank parts are dropped. A blank picked with extra "5 km" speaks "5 km"; both
            // present are joined as "a. b".
            Speaker.say(listOfNotNull(picked, extra).filter { it.isNotBlank() }.joinToString(". "))
        }
    }

    /**
     * Speak a line and run [after] when Oscar is done (file end or TTS end),
     * or right away when Oscar may not speak.
     */
    fun sayThen(id: String, preferredPrefix: String, fallback: String, after: () -> Unit) {
        // after still runs when nothing is spoken, so the caller's continuation is never lost.
        if (!::app.isInitialized || !Speaker.allowed(SpeechKind.ANSWER)) {
            after()
            return
        }
        // Only Arabic texts are searched for the prefix. The clip comes from the matching text,
        // while TTS speaks fallback.
        val preferred = texts(id, "ar")
            .firstOrNull { it.startsWith(preferredPrefix) }
        val f = when {
            prefs.ttsOnly || preferred == null -> null
            else -> fileFor(preferred)
        }
        speakingUntil = System.currentTimeMillis() + 2500 + fallback.length * 80L
        // done resets speakingUntil to now, so the estimate ends when playback or TTS actually
        // finishes.
        val done = { speakingUntil = System.currentTimeMillis(); after() }
        if (f != null && f.exists()) play(f, done) else Speaker.say(fallback, onDone = done)
    }

    /** True for the ids of spoken warning and distance clips. */
    fun isWarningClip(id: String) = id.startsWith("warn_") || id.startsWith("dist_")

    /** Sequenced spoken warning: cached Oscar clip for the prefix, then the
     *  distance clip. Missing clips, non-Arabic and TTS-only cases fall back
     *  to speaking [full] via TTS. */
    fun sayWarning(prefix: String, distance: String, full: String) {
        val kind = SpeechKind.SAFETY
        // The clip path applies only to Arabic. Every other case speaks the whole sentence at
        // urgent priority.
        if (!::app.isInitialized || prefs.ttsOnly || lang != "ar" || !Speaker.allowed(kind)) {
            Speaker.say(full, beep = true, kind = kind); return
        }
        val first = fileFor(prefix)?.takeIf { it.exists() }
        val second = fileFor(distance)?.takeIf { it.exists() }
        // Both clips must exist; otherwise the full sentence goes to TTS, so a warning is never
        // half recorded and half synthesized.
        if (first == null || second == null) {
            Speaker.say(full, beep = true, kind = kind); return
        }
        Speaker.beep()
        speakingUntil = System.currentTimeMillis() + 2500 + full.length * 80L
        // After the beep, a 380 ms delay on the main thread passes before the prefix clip. The
        // distance clip is chained from its completion.
        Handler(Looper.getMainLooper()).postDelayed({
            play(first) { play(second) {} }
        }, 380)
    }

    fun sayText(t: String) {
        // Uses a shorter 1500 ms base than the canned lines and skips the Speaker.allowed check.
        speakingUntil = System.currentTimeMillis() + 1500 + t.length * 80L
        Speaker.say(t)
    }

    private fun fileFor(text: String): File? {
        // Looks up the exact text in the current voice's map. It returns a File even when the file
        // is absent, so callers check exists().
        val name = prefs.voiceFiles(prefs.oscarVoice).optString(text, "")
        return if (name.isEmpty()) null else File(voiceDir(), name)
    }

    private fun play(f: File, after: () -> Unit) {
        // A clip cut off by this one still runs its follow-up, as if it had ended; the estimate
        // of the new speech stays.
        val until = speakingUntil
        while (true) { val cut = playerAfter ?: break; playerAfter = null; cut() }
        speakingUntil = until
        try {
            // Releasing the previous player cuts off whatever was still playing.
            player?.release()
            MediaPlayer().apply {
                // Held at once, so the catch below releases it when it fails to prepare.
                player = this
                setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                )
                setDataSource(f.absolutePath)
                // The identity check stops a finished older player from clearing a newer one.
                setOnCompletionListener { it.release(); if (player === it) { player = null; playerAfter = null }; after() }
                prepare()
                start()
            }
            playerAfter = after
        } catch (_: Exception) {
            player?.release(); player = null
            after()   // unplayable file → skip straight to the follow-up instead of crashing
        }
    }

    // ---- pack download ----

    fun downloadPack(done: (String) -> Unit) {
        // The voice is captured before the background work, so a later voice change does not
        // affect this download.
        val voice = prefs.oscarVoice
        io.execute {
            var msg: String
            try {
                val m = JSONObject(String(get("https://voicepack.example/voice/$voice/manifest.json"), Charsets.UTF_8))
                val all = m.getJSONObject("lines")
                // The map is built fresh and replaces the whole stored mapping for this voice.
                // Entries missing from the server manifest are therefore dropped.
                val map = JSONObject()
                var got = 0
                var missing = 0
                for (period in all.keys()) {
                    val per = all.getJSONObject(period)
                    for (lang in listOf("ar", "en")) {
                        val arr = per.optJSONArray(lang) ?: continue
                        for (i in 0 until arr.length()) {
                            val it = arr.getJSONObject(i)
                            val f = it.optString("f", "")
                            if (f.isEmpty()) { missing++; continue }
                            val dir = File(app.filesDir, "voice/$voice").apply { mkdirs() }
                            val target = File(dir, f)
                            // Rejects names that resolve outside the voice directory, such as
                            // "../x", and counts them as missing.
                            if (!isInside(dir, target)) { missing++; continue }
                            // Existing files are reused. Any failed fetch aborts the loop into the
                            // catch, and the map is then not saved.
                            if (!target.exists()) target.writeBytes(get("https://voicepack.example/voice/$voice/$f"))
                            // A missing t throws, which fails the whole download.
                            map.put(it.getString("t"), f)
                            got++
                        }
                    }
                }
                prefs.setVoiceFiles(voice, map)
                msg = if (got == 0) {
                    "صوت أوسكار لسه ماتعملش على السيرفر — بيتكلّم بصوت الشاشة لحد ما يتعمل"
                } else {
                    "اتنزّل ✓ $got جملة" + (if (missing > 0) " (و$missing لسه بصوت الشاشة)" else "")
                }
            } catch (e: Exception) {
                // Any failure, including an HTTP error status, produces the same network message.
                msg = "محتاج نت عشان التنزيل"
            }
            packStatus = msg
            // done is called on the executor thread, not the main thread.
            done(msg)
        }
    }

    // ---- per-line custom audio (Oscar TTS) ----

    fun setCustom(id: String, text: String, done: (String) -> Unit) {
        // Language and voice are captured before the background request.
        val lng = lang
        val voice = prefs.oscarVoice
        // Blank text clears the custom line, so say returns to the bundled texts.
        prefs.setCustomLine(id, lng, text.takeIf { it.isNotBlank() })
        // Deleting the old clip makes say use TTS of the new text until a fresh clip is written.
        val file = customFile(id).apply { parentFile?.mkdirs(); delete() }   // force regenerate
        if (text.isBlank()) { done("رجعت للجملة الأصلية"); return }
        io.execute {
            val msg = try {
                // A device token is registered on first use and stored for later calls.
                val token = prefs.deviceToken ?: Cloud.register("1.0.92")
                    .also { prefs.deviceToken = it }
                val body = JSONObject().put("text", text).put("voice", voice).put("lang", lng)
                // The response body is saved as the clip. On failure no file exists, so the custom
                // text is spoken by TTS.
                file.writeBytes(post("https://voicepack.example/api/car/voice", token, body))
                "اتعملت بصوت أوسكار ✓"
            } catch (e: Exception) {
                "اتحفظت — وهتتقال بصوت الشاشة لحد ما يبقى فيه نت"
            }
            done(msg)
        }
    }

    private fun isInside(dir: File, f: File): Boolean =
        f.canonicalPath.startsWith(dir.canonicalPath + File.separator)

    private fun get(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            // A non-2xx status throws HttpError, and the finally block still disconnects.
            if (c.responseCode !in 200..299) throw Cloud.HttpError(c.responseCode)
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private fun post(url: String, token: String, body: JSONObject): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The device token is sent as a Bearer credential; the read timeout is longer than in
            // get.
            c.setRequestProperty("Authorization", "Bearer $token")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            if (c.responseCode !in 200..299) throw Cloud.HttpError(c.responseCode)
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }
}
