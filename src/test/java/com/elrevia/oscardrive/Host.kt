package com.elrevia.oscardrive

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.IdentityHashMap
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.Routing
import stubs.StubServer

/**
 * The phone around the app in the run (README, "Start") and in the job tests. It starts the stub server
 * and the routing, launches MainActivity, starts the activities and services that the app starts, grants
 * the permissions it asks for, and turns run commands into fixes, speech, taps and time. Everything that
 * leaves the app goes to [out] as one line: say, play, notify, toast, open, screen, error.
 */
class Host(private val out: (String) -> Unit, startMs: Long = Instant.now().toEpochMilli()) {
    val app = RuntimeEnvironment.getApplication()!!
    val server: StubServer? = if (System.getProperty("oscar.net") != null) null
        else StubServer().start().also { System.setProperty("oscar.net", it.address) }
    private val stack = ArrayDeque<Screen>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val spoken = IdentityHashMap<TextToSpeech, Int>()
    private val notified = HashMap<String, String>()
    private val asked = IdentityHashMap<ShadowActivity.PermissionsRequest, Boolean>()
    private var toasts = 0
    private var startId = 0

    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int?)

    val front: Activity? get() = stack.lastOrNull()?.controller?.get()

    init {
        Routing.install()
        SystemClock.setCurrentTimeMillis(startMs)
        // The device: an Arabic and an English voice, a back camera, free storage, and media that plays.
        for (tag in listOf("ar-EG", "ar", "en-US")) ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag))
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 800_000, 800_000)
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
            .setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { availMem = 2L shl 30; totalMem = 4L shl 30 })
        // The device's speech recognizer (what is heard comes from `hear`).
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(android.speech.RecognitionService.SERVICE_INTERFACE),
            android.content.pm.ResolveInfo().apply { serviceInfo = android.content.pm.ServiceInfo().apply { packageName = "device.speech"; name = "Recognizer" } })
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path = source.javaClass.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            out("play: ${path.substringAfterLast("/files/")}")
            ShadowMediaPlayer.MediaInfo(2_000, 0)
        }
        start(Intent(app, MainActivity::class.java), null)
        settle()
    }

    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val rest = line.trim().substringAfter(' ', "").trim()
        try {
            when (words[0]) {
                "", "#" -> return
                "hear" -> hear(rest)
                "gps" -> gps(words.drop(1).map { it.toDouble() })
                "wait" -> repeat(words[1].toInt()) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    awaitServer(); pump()
                }
                "tap" -> (find { it is TextView && it.text.contains(rest) } ?: return out("error: nothing to tap: $rest")).performClick()
                "type" -> {
                    val (hint, text) = rest.split("=", limit = 2).map { it.trim() }
                    val field = find { it is EditText && it.hint?.contains(hint) == true } as EditText?
                        ?: return out("error: no field: $hint")
                    field.setText(text)
                }
                "back" -> front?.onBackPressed()
                "screen" -> screen()
                "mapclick" -> map { it.click(LatLng(words[1].toDouble(), words[2].toDouble())) }
                "phone" -> phone(words[1], words[2], rest.split(Regex("\\s+"), limit = 3).getOrNull(2))
                else -> out("error: unknown command: ${words[0]}")
            }
        } catch (e: Throwable) {
            out("error: $e")
        }
        settle()
    }

    /** Stops what runs, as the phone does when the app is closed. */
    fun close() {
        for (c in services.values.reversed()) c.destroy()
        services.clear()
        server?.stop()
    }

    private fun hear(text: String) {
        // A recognizer that is between passes (or waits for Oscar to finish talking) gets up to 5 s.
        var sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        for (i in 0 until 10) {
            // The offline recognizer drops what it hears while Oscar talks, so it hears once he is done;
            // the last step delivers anyway, and the app drops it as it would on a phone.
            if ((i == 9 || ShadowSystem.currentTimeMillis() >= Oscar.speakingUntil) && org.vosk.android.SpeechService.hear(text)) return
            sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            if (sr != null && !shadowOf(sr).isDestroyed && shadowOf(sr).lastRecognizerIntent != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); awaitServer(); pump()
        }
        if (sr == null || shadowOf(sr).isDestroyed || shadowOf(sr).lastRecognizerIntent == null) return out("error: nobody is listening")
        shadowOf(sr).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    private fun gps(v: List<Double>) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = v[0]; longitude = v[1]; speed = (v[2] / 3.6).toFloat()
            accuracy = v.getOrElse(3) { 5.0 }.toFloat()
            v.getOrNull(4)?.let { bearing = it.toFloat() }
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun phone(method: String, path: String, json: String?) {
        val c = URL("http://${System.getProperty("oscar.net")}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (json != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        out("phone: ${c.responseCode} ${stream?.bufferedReader()?.readText().orEmpty()}")
    }

    private fun map(action: (com.google.android.gms.maps.GoogleMap) -> Unit) {
        val mv = find { it is MapView } as MapView? ?: return out("error: no map on the screen")
        mv.getMapAsync { action(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen() {
        val root = front?.window?.decorView ?: return out("screen: (nothing)")
        visible(root).filterIsInstance<TextView>().map { it.text.toString().trim() }.filter { it.isNotEmpty() }
            .forEach { out("screen: " + it.replace("\n", " | ")) }
        if (find { it is MapView } != null) map { gm ->
            val c = gm.cameraPosition
            out("screen: 🗺️ ${c.target} z${c.zoom.toInt()}")
            gm.markers.forEach { out("screen: 📍 ${it.title} @ ${it.position} (hue ${it.hue.toInt()})") }
        }
    }

    private fun visible(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { visible(v.getChildAt(it)) } else emptyList()

    fun find(test: (View) -> Boolean): View? =
        front?.window?.decorView?.let { visible(it) }?.firstOrNull(test)

    // ── what the phone does between commands ──

    private fun settle() {
        repeat(3) {
            awaitServer()
            shadowOf(Looper.getMainLooper()).idle()
            pump()
        }
    }

    /**
     * Gives the app's own threads (network, camera, storage) real time: returns once the stub server
     * answers nothing and no other thread runs the app's code, seen three times in a row (10 s at most).
     */
    private fun awaitServer() {
        var quiet = 0
        var tries = 0
        while (quiet < 3 && tries++ < 10_000) {
            Thread.sleep(1)
            val busy = (server?.busy?.get() ?: 0) > 0 || Thread.getAllStackTraces().any { (t, st) ->
                t !== Thread.currentThread() && t.state == Thread.State.RUNNABLE &&
                    st.any { it.className.startsWith("com.elrevia.oscardrive.") }
            }
            quiet = if (busy) 0 else quiet + 1
        }
    }

    /** Answers what the app did: speech engines, permission prompts, started components, and output. */
    private fun pump() {
        var again = true
        while (again) {
            again = false
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
                val st = shadowOf(tts)
                val seen = spoken[tts]
                if (seen == null) { spoken[tts] = 0; st.onInitListener?.onInit(TextToSpeech.SUCCESS); again = true }
                val said = st.spokenTextList
                for (i in (spoken[tts] ?: 0) until said.size) out("say: ${said[i]}")
                spoken[tts] = said.size
            }
            front?.let { a ->
                val req = shadowOf(a).lastRequestedPermission
                if (req != null && asked.put(req, true) == null) {
                    shadowOf(app).grantPermissions(*req.requestedPermissions)
                    a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                        IntArray(req.requestedPermissions.size) { 0 })
                    again = true
                }
            }
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                startService(i); again = true
            }
            while (true) {
                val i = shadowOf(app).nextStoppedService ?: break
                services.remove(i.component?.className)?.destroy(); again = true
            }
            for ((name, c) in services.entries.toList()) if (shadowOf(c.get()).isStoppedBySelf) {
                services.remove(name); c.destroy(); again = true
            }
            while (true) {
                val i = shadowOf(app).nextStartedActivity ?: break
                val forResult = front?.let { shadowOf(it).nextStartedActivityForResult }
                start(i, forResult?.takeIf { it.intent.filterEquals(i) && it.requestCode >= 0 }?.requestCode); again = true
            }
            stack.lastOrNull()?.takeIf { it.controller.get().isFinishing }?.let { finish(it); again = true }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                out("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val nm = app.getSystemService(NotificationManager::class.java)
            for (n in shadowOf(nm).allNotifications) {
                val text = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                if (notified.put(n.channelId ?: "", text) != text) out("notify: $text")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun startService(i: Intent) {
        val name = i.component?.className
        if (name == null || i.component?.packageName != app.packageName) return out("open: service $i")
        @Suppress("UNCHECKED_CAST")
        val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }
        c.withIntent(i).startCommand(0, ++startId)
    }

    private fun start(i: Intent, requestCode: Int?) {
        if (i.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return   // answered in pump
        val name = i.component?.className
        if (name == null || i.component?.packageName != app.packageName) {
            return out("open: " + (i.data ?: i.`package` ?: i.action ?: i))
        }
        // A screen already open comes back to the front (MainActivity is single-task).
        stack.indexOfFirst { it.controller.get().javaClass.name == name }.takeIf { it >= 0 }?.let { at ->
            while (stack.size > at + 1) stack.removeLast().controller.pause().stop().destroy()
            stack.last().controller.newIntent(i).resume()
            return
        }
        stack.lastOrNull()?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        stack.addLast(Screen(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, i).setup(), i, requestCode))
    }

    private fun finish(s: Screen) {
        stack.removeLast()
        val a = s.controller.get()
        val result = shadowOf(a).resultCode to shadowOf(a).resultIntent
        s.controller.pause().stop().destroy()
        val back = stack.lastOrNull() ?: return
        if (s.requestCode != null) shadowOf(back.controller.get()).receiveResult(s.intent, result.first, result.second)
        back.controller.resume()
    }
}
