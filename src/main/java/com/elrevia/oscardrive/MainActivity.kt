/*
 * The start of the app, its tabs and Oscar's ears. onCreate installs the crash log, wakes the voice
 * and the guard, asks for the permissions the code checks, and starts DriveService once fine
 * location is granted (in autonomous mode). The tabs (drive, road, car, parking, trips, security,
 * settings, Oscar, places, contacts, notes) are built with Ui and switched by show(), also by the
 * voice ids screen.*. While the screen is in front it counts in State.screens, DriveService's
 * publish refreshes it through State.listener, and ScreenEars hands what is heard to heard(),
 * which finds the wake word, understands the command with VoiceEngine and carries it out. It is
 * rebuilt when State.night flips, because a Ui keeps the colours it was made with.
 */
package com.elrevia.oscardrive

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.elrevia.oscardrive.logic.AppNames
import com.elrevia.oscardrive.logic.CarCare
import com.elrevia.oscardrive.logic.Coords
import com.elrevia.oscardrive.logic.DrivingMonths
import com.elrevia.oscardrive.logic.DrivingScore
import com.elrevia.oscardrive.logic.EgyptPhone
import com.elrevia.oscardrive.logic.EgyptWords
import com.elrevia.oscardrive.logic.Etiquette
import com.elrevia.oscardrive.logic.FreeText
import com.elrevia.oscardrive.logic.FrequentPlaces
import com.elrevia.oscardrive.logic.FuelBook
import com.elrevia.oscardrive.logic.FuelPrices
import com.elrevia.oscardrive.logic.FuelVoice
import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.Grade
import com.elrevia.oscardrive.logic.Hazard
import com.elrevia.oscardrive.logic.HazardType
import com.elrevia.oscardrive.logic.InstalledApp
import com.elrevia.oscardrive.logic.MaintStatus
import com.elrevia.oscardrive.logic.MaintVoice
import com.elrevia.oscardrive.logic.MessengerVoice
import com.elrevia.oscardrive.logic.Nearby
import com.elrevia.oscardrive.logic.NearbyResult
import com.elrevia.oscardrive.logic.NoAlertLog
import com.elrevia.oscardrive.logic.NoteKind
import com.elrevia.oscardrive.logic.NoteVoice
import com.elrevia.oscardrive.logic.OdoVoice
import com.elrevia.oscardrive.logic.Odometer
import com.elrevia.oscardrive.logic.OsmNearby
import com.elrevia.oscardrive.logic.OsmSearch
import com.elrevia.oscardrive.logic.Parking
import com.elrevia.oscardrive.logic.PlaceNames
import com.elrevia.oscardrive.logic.ProvisionalCapture
import com.elrevia.oscardrive.logic.RepeatGuard
import com.elrevia.oscardrive.logic.Reports
import com.elrevia.oscardrive.logic.RoadMemory
import com.elrevia.oscardrive.logic.ScoredTrip
import com.elrevia.oscardrive.logic.SpeechKind
import com.elrevia.oscardrive.logic.SpokenNumbers
import com.elrevia.oscardrive.logic.TimerVoice
import com.elrevia.oscardrive.logic.TripRec
import com.elrevia.oscardrive.logic.Understood
import com.elrevia.oscardrive.logic.VCardContacts
import com.elrevia.oscardrive.logic.VoiceCatalog
import com.elrevia.oscardrive.logic.VoiceEngine
import com.elrevia.oscardrive.logic.WaVoice
import com.elrevia.oscardrive.logic.WakeCapturePolicy
import com.elrevia.oscardrive.logic.WakeRecognitionAction
import com.elrevia.oscardrive.logic.Warranty
import com.elrevia.oscardrive.logic.Weather
import com.elrevia.oscardrive.logic.WeatherNow
import com.elrevia.oscardrive.logic.Wellness
import com.elrevia.oscardrive.logic.calledNow
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Each tab is drawn from scratch by build() whenever show() runs, so per-tab state lives in fields
 * (tab, info, roadNote, said, lineId, nearby, pickName) and not in the views. Voice commands go
 * through heard(), understand(), carryOut() and command(); typed actions call the same helpers
 * (mark, parkHere, setOdometer, go) directly.
 */
class MainActivity : Activity() {

    /**
     * Replaced on every build(). render() compares its night flag with DriveService.State.night to
     * tell when the whole screen must be rebuilt in the other colours.
     */
    private lateinit var ui: Ui
    /**
     * These drive-tab views are assigned only inside drive(). render() returns before touching
     * them unless tab is "drive", so the other tabs never read them while they are unset.
     */
    private lateinit var banner: TextView
    private lateinit var speed: TextView
    private lateinit var limit: TextView
    private lateinit var gps: TextView
    private lateinit var trip: TextView
    private lateinit var driving: TextView
    private lateinit var companions: TextView
    private lateinit var parked: TextView
    private lateinit var startStop: TextView
    /** The tab on screen; the voice ids screen.drive, screen.road … name them. */
    private var tab = "drive"
    /** A line the road tab shows under its buttons ("what's ahead", "why no alert"). */
    private var roadNote = ""
    /** What the last pairing or diagnostics button answered, shown on its tab. */
    private var info = ""
    /**
     * The listener feeding heard(), or null. Only while it is null may restartEars() start a new
     * one; listenOnce() and onPause() stop it and set it back to null.
     */
    private var ears: WakeListener? = null
    /**
     * A default engine until onResume() or an edit on the voice tab calls rebuildEngine(), which
     * remakes it from the wake names, learned words, custom phrases and disabled commands in
     * Prefs.
     */
    private var engine = VoiceEngine()
    /**
     * understand() asks it with the command id and slot before carrying out a sure command; a
     * refusal drops the command without any reply.
     */
    private val repeat = RepeatGuard()
    /** Until when what is heard counts as a command without the wake word (after "yes?" or the mic button). */
    private var awaitingUntil = 0L
    /** A guess or a confirm-marked command waiting for yes or no. */
    private var pending: Understood? = null
    /** The last command carried out, redone by a correction ("قلت X مش Y"). */
    private var last: Understood? = null
    /**
     * Holds the photo started by roadShot(). While current is non-null, command() routes the bump
     * and pothole ids to shotConfirmed(), so the spoken kind labels the photo instead of marking a
     * hazard straight away.
     */
    private val capture = ProvisionalCapture()
    /** What Oscar said last, shown on the drive screen. */
    private var said = ""
    /** The line chosen on the voice screen for a custom text. */
    private var lineId = ""
    /** The last nearby search, nearest first; place.call dials from it. */
    private var nearby: List<NearbyResult> = emptyList()

    /**
     * Starting order: crash log, speech and guard singletons, the first screen, then driving and
     * permissions, and last a report of the previous crash if there was one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first so that a failure in any of the init calls below is still written to the
        // crash log.
        CrashLog.install(this)
        // Speaker, Oscar and Guard are set up before build() because the tabs read Oscar's line
        // ids and Guard's camera list.
        Speaker.init(this); Oscar.init(this); Guard.init(this)
        // Builds the screen before any permission dialog, so the user sees the current tab behind
        // the request.
        build()
        // POST_NOTIFICATIONS is requested only on API 33 and above, where it became a runtime
        // permission; on older versions the list holds four entries.
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) +
            (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        // Autonomous mode (on by default) starts driving with the app; off, the ▶️ button does.
        val prefs = Prefs(this)
        // Driving starts here only when fine location is already granted; a later grant starts it
        // from onRequestPermissionsResult instead.
        if (located() && prefs.autoStart) DriveService.start(this)
        // Every missing permission is asked for on each launch, except the microphone: once
        // micAsked is true, a denied RECORD_AUDIO is left out and no longer prompts.
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED &&
            (it != Manifest.permission.RECORD_AUDIO || !prefs.micAsked) }
        // The flag is set before the dialog, so the microphone is asked for at most once whether
        // the user allows or denies it.
        if (Manifest.permission.RECORD_AUDIO in missing) prefs.micAsked = true
        // Nothing is requested when all wanted permissions are granted or filtered out.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PERMS)
        // When the last run crashed, its log is shown on the settings tab: info and tab are set
        // first, then build() draws that tab instead of the one built above.
        CrashLog.take(this)?.let { info = "🧾 التطبيق وقف آخر مرة:\n$it"; tab = "settings"; build() }
    }

    // A camera granted to a running service needs a new foreground promotion to be used.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A microphone grant may have just arrived, so the screen ears are tried again;
        // restartEars() does nothing when a listener already runs.
        restartEars()
        // The remaining steps need fine location; without it the result is ignored.
        if (!located()) return
        // A service that is already running is told to promote itself again, which lets it use
        // newly granted types such as the camera. A stopped service is started only in autonomous
        // mode.
        if (DriveService.State.running) DriveService.send(this, DriveService.ACTION_REFRESH_FGS)
        else if (Prefs(this).autoStart) DriveService.start(this)
    }

    /**
     * True only for fine location; coarse location alone does not start driving.
     */
    private fun located() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Rebuilds the whole content view for the current tab. For example, tab "car" gives the tab
     * strip followed by car(root). Any value not in the when below, "drive" included, builds the
     * drive screen.
     */
    private fun build() {
        ui = Ui(this, DriveService.State.night)
        // The background comes from ui, so a day/night flip shows up as soon as build() makes a
        // new Ui.
        val root = ui.col(16).apply { setBackgroundColor(ui.bg) }
        val tabs = ui.row()
        // The button of the current tab is styled "primary" and the others "neutral", which is the
        // only mark of the selected tab.
        for ((id, label) in TABS) tabs.addView(ui.button(label, if (id == tab) "primary" else "neutral", 14f) { show(id) },
            ui.lp(Ui.WRAP, Ui.WRAP, marginDp = 2))
        // Eleven tab buttons do not fit one row, so the row scrolls sideways.
        root.addView(HorizontalScrollView(this).apply { addView(tabs) }, ui.lp(Ui.MATCH, Ui.WRAP))
        when (tab) {
            "road" -> road(root)
            "car" -> car(root)
            "parking" -> parking(root)
            "trips" -> trips(root)
            "security" -> security(root)
            "settings" -> settings(root)
            "voice" -> voice(root)
            "places" -> places(root)
            "contacts" -> contacts(root)
            "notes" -> notes(root)
            else -> drive(root)
        }
        // Applied to the inner column so its padding keeps the content clear of the status and
        // navigation bars.
        Ui.fitSystemBars(root)
        // The whole tab scrolls vertically. The new view tree replaces the old one, which drops
        // every listener the old views held.
        setContentView(ScrollView(this).apply { setBackgroundColor(ui.bg); addView(root) })
        // Fills the drive labels at once instead of leaving them blank until the service next
        // publishes.
        render()
    }

    /**
     * Switching tabs; also the way every button refreshes its own tab after changing data.
     */
    fun show(id: String) {
        // info and roadNote are cleared only when the tab really changes. Buttons that set info
        // and then call show() on the same tab keep their message on the redrawn screen.
        if (id != tab) { info = ""; roadNote = "" }
        tab = id; build()
    }

    /**
     * Long toasts, used for results of typed actions on the tabs.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Section heading, 18sp bold.
     */
    private fun title(root: LinearLayout, text: String) =
        root.addView(ui.text(text, 18f, bold = true), ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 8))

    /**
     * One line of text; the colour defaults to ui.ink, and callers pass ui.muted for secondary
     * lines or ui.bad for warnings.
     */
    private fun line(root: LinearLayout, text: String, color: Int = ui.ink) =
        root.addView(ui.text(text, 15f, color), ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))

    /**
     * Adds the field to root as a side effect and returns it, so callers keep the reference and
     * read its text inside button lambdas.
     */
    private fun field(root: LinearLayout, hint: String, value: String = "") = EditText(this).apply {
        this.hint = hint; setText(value); setTextColor(ui.ink); setHintTextColor(ui.muted)
        root.addView(this, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 2))
    }

    /**
     * Puts each button in one row with width 0 and weight 1, so the buttons share the row equally
     * whatever their label lengths.
     */
    private fun buttons(root: LinearLayout, vararg b: Pair<String, () -> Unit>) {
        val row = ui.row()
        for ((label, act) in b) row.addView(ui.button(label, sizeSp = 14f, onClick = act), ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
        root.addView(row, ui.lp(Ui.MATCH, Ui.WRAP))
    }

    /**
     * Accepts a comma as the decimal mark: "12,5" gives 12.5. Blank or non-numeric text gives
     * null, which callers turn into a "write numbers" toast.
     */
    private fun num(e: EditText) = e.text.toString().trim().replace(',', '.').toDoubleOrNull()

    /**
     * Locale.US keeps the digits Western whatever the phone language; used for dates shown beside
     * records.
     */
    private fun day(ms: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ms))

    /**
     * The year-month key ("2024-05" style) under which Prefs counts place searches and navigations
     * per month.
     */
    private fun ym(ms: Long) = SimpleDateFormat("yyyy-MM", Locale.US).format(Date(ms))

    /** Sets the odometer from the dashboard; the first entry also starts the maintenance items from it. */
    fun setOdometer(km: Int): String {
        // The first entry from the dashboard also sets the starting point of the maintenance
        // items.
        val prefs = Prefs(this)
        // Checked before odoKm is written, so only an odometer that was never set starts the
        // maintenance items from this km.
        if (!prefs.odo.isSet) Db.get(this).maintStartAt(km)
        // Stored as a Double; the Int the caller passes drops any fraction typed on the car tab.
        prefs.odoKm = km.toDouble()
        return "✅ العداد بقى ${Odometer.fmtKm(km.toDouble())} كم"
    }

    // العربية: الصيانة والعداد والضمان والبنزين
    private fun car(root: LinearLayout) {
        // Car tab: odometer, maintenance, warranty and fuel, in that order.
        val prefs = Prefs(this)
        val db = Db.get(this)
        // Truncated to whole km; every maintenance and warranty calculation on this tab uses the
        // same value.
        val odo = prefs.odoKm.toInt()
        title(root, "🧮 العداد")
        // explain() gets a day formatter so the odometer's description can show dates.
        line(root, prefs.odo.explain { day(it) })
        val odoIn = field(root, "العداد من التابلوه (كم)")
        buttons(root, "💾 سجّل العداد" to {
            val km = num(odoIn)
            // A negative or non-numeric entry changes nothing. 45300.7 is saved as 45300 through
            // setOdometer().
            toast(if (km == null || km < 0) "اكتب العداد بالأرقام — ماتغيّرش حاجة" else setOdometer(km.toInt())); show("car")
        })
        title(root, "🔧 الصيانة")
        // One interval field shared by every maintenance card below: "done" and "edit" both read
        // it, and "add" uses it for the new item.
        val everyIn = field(root, "كل كام كم (اختيارى)")
        // Each item is paired with its status at the current km and time, then ordered by
        // CarTabComparator.
        val items = db.maint().map { it to CarCare.status(it, odo, System.currentTimeMillis()) }.sortedWith(CarTabComparator())
        for ((item, r) in items) {
            val card = ui.card(10)
            // Only a DUE item is drawn in the warning colour; other statuses keep the normal ink.
            card.addView(ui.text("${item.name} · ${CarCare.describe(r)}", 15f,
                if (r.status == MaintStatus.DUE) ui.bad else ui.ink), ui.lp(Ui.MATCH, Ui.WRAP))
            buttons(card, "✅ اتعملت" to {
                // Marks the item done at the current odometer; the interval field, when filled,
                // also replaces the item's km interval.
                db.maintDone(item.id, odo, num(everyIn)?.toInt()); toast("✅ ${item.name} اتسجّلت على ${Odometer.fmtKm(odo.toDouble())}"); show("car")
            }, "✏️ عدّل" to {
                val km = num(everyIn)
                // Editing needs a km interval; the day interval stays as the item had it.
                if (km == null) toast("اكتب كل كام كم الأول") else { db.maintEdit(item.id, km.toInt(), item.everyDays); show("car") }
            }, "🗑️" to { db.maintDelete(item.id); show("car") })
            root.addView(card, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 3))
        }
        val nameIn = field(root, "اسم بند جديد")
        val daysIn = field(root, "كل كام يوم")
        buttons(root, "➕ ضيف بند" to {
            val name = nameIn.text.toString().trim()
            if (name.isEmpty()) toast("اكتب اسم البند") else {
                // An empty or non-numeric interval becomes 0 for km and for days. The current
                // odometer is passed as the item's starting point.
                db.maintAdd(name, num(everyIn)?.toInt() ?: 0, num(daysIn)?.toInt() ?: 0, odo); show("car")
            }
        })
        // The ten most recent completions, one muted line each.
        db.maintLog(10).forEach { line(root, "🧾 ${it.name} · ${Odometer.fmtKm(it.odoKm.toDouble())} كم · ${day(it.doneMs)}", ui.muted) }

        title(root, "🛡️ الضمان")
        buttons(root, (if (prefs.warrantyOn) "🛡️ الضمان شغّال" else "🛡️ الضمان مقفول") to {
            // A warranty list that is still empty when the switch is flipped is filled with
            // Warranty.EXAMPLE, so there is something to show when it is turned on.
            prefs.warrantyOn = !prefs.warrantyOn
            if (prefs.warrantyKm.isEmpty()) prefs.warrantyKm = Warranty.EXAMPLE
            show("car")
        })
        if (prefs.warrantyOn) {
            // Each scheduled km is listed, with a check mark before those already in warrantyDone.
            line(root, "الصيانات: " + prefs.warrantyKm.joinToString(" · ") { (if (it in prefs.warrantyDone) "✓" else "") + Odometer.fmtKm(it.toDouble()) })
            // Warranty.next gives the next service km and how far away it is. A negative distance
            // is shown as overdue: left = -500 reads as 500 km late.
            Warranty.next(prefs.warrantyKm, prefs.warrantyDone, odo)?.let { (km, left) ->
                line(root, "الجاية: ${Odometer.fmtKm(km.toDouble())} كم · " + if (left < 0) "متأخرة ${-left} كم" else "فاضل $left كم")
                // Adds that km to the done set; next() then moves to the following entry.
                buttons(root, "✅ اتعملت صيانة ${Odometer.fmtKm(km.toDouble())}" to { prefs.warrantyDone = prefs.warrantyDone + km; show("car") })
            } ?: line(root, "خلصت كل صيانات الضمان")
        }

        title(root, "⛽ البنزين")
        val fills = db.fillRecs()
        // An unknown or unset grade key falls back to 92.
        val grade = Grade.of(prefs.fuelGrade) ?: Grade.G92
        FuelBook.consumption(fills)?.let { line(root, "الاستهلاك: ${"%.1f".format(Locale.US, it)} لتر/١٠٠ كم") }
        FuelBook.costPerKm(fills)?.let { line(root, "تكلفة الكم: ${"%.2f".format(Locale.US, it)} جنيه") }
        // The range is liters / rateUsed × 100: 20 L at 8 L per 100 km gives 250 km. The basis
        // line says which rate was used.
        FuelBook.remaining(fills, prefs.odoKm, prefs.tankL, prefs.provisionalRate)?.let {
            line(root, "⛽ فاضل حوالى ${it.liters.toInt()} لتر · تكفى ${(it.liters / it.rateUsed * 100).toInt()} كم\n${it.basis}")
        } ?: line(root, if (prefs.tankL <= 0) "اكتب سعة التانك عشان أحسب الباقى" else "محتاج تفويلة لآخرها عشان أحسب الباقى", ui.muted)
        // The current price for each grade, or a dash when none is recorded.
        line(root, "الأسعار: " + Grade.entries.joinToString(" · ") { g ->
            "${g.ar} ${FuelPrices.current(prefs.fuelPrices(), g)?.let { "%.2f".format(Locale.US, it) } ?: "—"}" })
        // One button per grade; the chosen one carries a check mark, and tapping another saves its
        // key and redraws.
        buttons(root, *Grade.entries.map { g -> ((if (g == grade) "✓ " else "") + g.ar) to { prefs.fuelGrade = g.key; show("car") } }.toTypedArray())
        // Prefilled with the current odometer only when it is above zero.
        val fOdo = field(root, "العداد وقت التفويلة", odo.takeIf { it > 0 }?.toString() ?: "")
        val fLit = field(root, "كام لتر")
        val fPaid = field(root, "دفعت كام")
        // Records a fill-up from the three fields. full tells a tank filled to the top from a
        // partial fill.
        fun fill(full: Boolean) {
            val km = num(fOdo); val l = num(fLit); val paid = num(fPaid) ?: 0.0
            // km and litres are required and litres must be positive; a missing amount paid counts
            // as 0.
            if (km == null || l == null || l <= 0) return toast("اكتب العداد واللترات بالأرقام — ماتسجّلش حاجة")
            // The price per litre is derived only when something was paid: 300 paid for 20 L gives
            // 15.
            val ppl = if (paid > 0) paid / l else null
            db.addFill(km.toInt(), l, paid, full, grade, ppl)
            // That derived price also goes into the stored price history for the selected grade.
            if (ppl != null) prefs.addFuelPrice(grade, ppl)
            toast("⛽ اتسجّلت ${"%.1f".format(Locale.US, l)} لتر"); show("car")
        }
        buttons(root, "⛽ لآخره" to { fill(true) }, "⛽ جزء" to { fill(false) })
        // Shows the saved tank size as a whole number, or nothing when it is still 0.
        val tankIn = field(root, "سعة التانك (لتر)", prefs.tankL.takeIf { it > 0 }?.toInt()?.toString() ?: "")
        buttons(root, "💾 سجّل التانك" to {
            val t = num(tankIn); if (t == null || t <= 0) toast("اكتب السعة بالأرقام") else { prefs.tankL = t; show("car") }
        })
        // One row per fill-up with its own delete button.
        for (f in fills) {
            val row = ui.row()
            row.addView(ui.text("${day(f.timeMs)} · ${Odometer.fmtKm(f.odoKm.toDouble())} كم · ${"%.1f".format(Locale.US, f.liters)} لتر" +
                (if (f.full) " لآخره" else "") + " · ${f.paid.toInt()} ج", 14f), ui.lp(0, Ui.WRAP, 1f))
            row.addView(ui.button("🗑️", sizeSp = 14f) { db.deleteFill(f.id); show("car") })
            root.addView(row, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 2))
        }
    }

    /** Saves the current fix as where the car is parked. */
    fun parkHere(note: String = ""): String {
        // Uses the service's latest fix; latitude and longitude must both be known.
        val s = DriveService.State
        val lat = s.lat ?: return "مفيش مكان لسه — استنى الـGPS"
        val lng = s.lng ?: return "مفيش مكان لسه — استنى الـGPS"
        // Accuracy and the current odometer are stored with the spot; the note is empty unless a
        // caller passes one.
        Db.get(this).park(lat, lng, s.accuracyM, Prefs(this).odoKm.toInt(), note = note)
        return "🅿️ اتسجّل مكان العربية"
    }

    /** The map on the latest parking spot; false when there is none. */
    fun findCar(): Boolean {
        // The first entry of parkings() is taken as the latest; with none, the caller shows its
        // own message.
        val p = Db.get(this).parkings().firstOrNull() ?: return false
        showOnMap(p.lat, p.lng, "🅿️ العربية")
        return true
    }

    /**
     * Whole minutes since ms: under 1 is "now", under 60 is minutes, otherwise whole hours rounded
     * down, so 125 minutes shows as 2 hours.
     */
    private fun ago(ms: Long): String {
        val min = (System.currentTimeMillis() - ms) / 60_000
        return when { min < 1 -> "دلوقتى"; min < 60 -> "من $min دقيقة"; else -> "من ${min / 60} ساعة" }
    }

    // الركنة
    private fun parking(root: LinearLayout) {
        // Parking tab: save or find the car, then one card per saved spot.
        val db = Db.get(this)
        buttons(root, "🅿️ ركنت هنا" to { toast(parkHere()); show("parking") },
            "🔎 العربية فين" to { if (!findCar()) toast("مفيش مكان متسجّل للعربية") })
        val noteIn = field(root, "ملاحظة (الدور، العمود…)")
        // Listed in the order parkings() returns them.
        val spots = db.parkings()
        if (spots.isEmpty()) line(root, "مفيش ركنة متسجّلة", ui.muted)
        for (p in spots) {
            val card = ui.card(10)
            // A spot that Parking judges approximate is drawn muted.
            card.addView(ui.text("🅿️ " + Parking.label(p.spot(), ago(p.timeMs)) + if (p.note.isEmpty()) "" else "\n📝 ${p.note}", 15f,
                if (Parking.isApprox(p.spot())) ui.muted else ui.ink), ui.lp(Ui.MATCH, Ui.WRAP))
            buttons(card, "🗺️" to { showOnMap(p.lat, p.lng, "🅿️ العربية") },
                "📝 ملاحظة" to { db.setParkingNote(p.id, noteIn.text.toString().trim()); show("parking") },
                "🗑️" to { db.deleteParking(p.id); show("parking") })
            root.addView(card, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 3))
        }
    }

    /**
     * on is captured at build time. Each tap passes its opposite and then redraws the tab, so the
     * next tap sees the new value.
     */
    private fun toggle(root: LinearLayout, label: String, on: Boolean, set: (Boolean) -> Unit) =
        buttons(root, ((if (on) "✅ " else "⬜ ") + label) to { set(!on); show(tab) })

    /**
     * Options go four to a row: five options give a row of four and a row of one. The option equal
     * to now carries a check mark.
     */
    private fun <T> choose(root: LinearLayout, label: String, options: List<T>, now: T, name: (T) -> String = { "$it" }, set: (T) -> Unit) {
        line(root, label)
        for (part in options.chunked(4)) buttons(root, *part.map { o -> ((if (o == now) "✓ " else "") + name(o)) to { set(o); show(tab) } }.toTypedArray())
    }

    // الأمان: الحراسة والـPIN والكاميرا والربط
    private fun security(root: LinearLayout) {
        // Security tab: guard switches, arming, PIN, pairing with the phone, clips and events.
        val prefs = Prefs(this)
        val db = Db.get(this)
        // Turning security mode on also asks Guard to sync soon; turning it off only saves the
        // flag.
        toggle(root, "وضع الأمان", prefs.securityOn) { prefs.securityOn = it; if (it) Guard.syncSoon() }
        toggle(root, "سجّل فيديو لما العربية تتحرك وهى متأمّنة", prefs.recordOnAlarm) { prefs.recordOnAlarm = it }
        // Status summary: car name, armed state, time since the last sync ("not yet" while
        // lastSyncMs is 0), points waiting, and Guard's last error when there is one.
        line(root, "🚗 ${prefs.carName.ifBlank { "عربيتك" }} · " + (if (prefs.armed) "🔒 متأمّنة" else "🔓 مش متأمّنة") +
            " · آخر مزامنة: " + (if (prefs.lastSyncMs == 0L) "لسه" else ago(prefs.lastSyncMs)) +
            " · نقط مستنية: ${Guard.pendingPoints()}" + (Guard.lastError?.let { "\n$it" } ?: ""))
        buttons(root, "🔒 أمّن" to { Guard.setArmedFromCar(true); show("security") },
            "🔓 افتح" to { Guard.setArmedFromCar(false); show("security") })
        val pinIn = field(root, "الـPIN")
        // setPin() returns false for a PIN it refuses; the message asks for 4 to 6 digits. Trying
        // a PIN redraws the tab so the status line updates.
        buttons(root, "💾 غيّر الـPIN" to { toast(if (Guard.setPin(pinIn.text.toString().trim())) "✅ الـPIN اتسجّل" else "الـPIN من 4 لـ 6 أرقام") },
            "🔑 جرّب الـPIN" to { toast(if (Guard.tryPin(pinIn.text.toString().trim())) "✅ الـPIN صح" else "❌ الـPIN غلط"); show("security") })
        // Asks the running service for a 30-second recording.
        buttons(root, "🎥 سجّل 30 ثانية" to { DriveService.send(this, DriveService.ACTION_RECORD, 30); toast("🎥 بيسجّل 30 ثانية") })
        title(root, "🔗 الربط بالموبايل")
        if (info.isNotEmpty()) line(root, info)
        buttons(root, "🔗 رابط الربط" to {
            // The callback gives either an error or a link and code. Either one becomes info, and
            // the tab is redrawn to show it.
            HazardSync.claim(this) { url, code, err -> info = err ?: "افتح $url على الموبايل · الكود $code"; show("security") }
        }, "🔄 اتربط؟" to {
            HazardSync.claimStatus(this) { name -> info = name?.let { "✅ اتربطت بـ «$it»" } ?: "لسه ماتربطتش"; show("security") }
        })
        val relinkIn = field(root, "كود الربط من صفحة الموبايل")
        buttons(root, "🔁 اربط بالكود" to {
            // The code typed from the phone page is passed as is; the reply names the account it
            // linked to, or gives an error.
            HazardSync.relink(this, relinkIn.text.toString()) { name, err -> info = err ?: "✅ اتربطت بـ «$name»"; show("security") }
        }, "📱 كود لموبايل" to {
            // Asks Guard for a code that a phone can enter to pair with this car.
            Guard.pairCode { code, err -> info = err ?: "📱 كود الموبايل: $code"; show("security") }
        })
        title(root, "🎥 الفيديوهات")
        // Listed in the order clips() returns them.
        val clips = db.clips()
        if (clips.isEmpty()) line(root, "مفيش فيديوهات", ui.muted)
        for (c in clips) {
            val row = ui.row()
            row.addView(ui.text("${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(c.t))} · ${c.sec} ث · ${c.bytes / 1024} ك.ب · ${c.reason}", 14f),
                ui.lp(0, Ui.WRAP, 1f))
            // Deletes the video file first, then its database row.
            row.addView(ui.button("🗑️", sizeSp = 14f) { File(c.path).delete(); db.deleteClip(c.id); show("security") })
            root.addView(row, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 2))
        }
        title(root, "📜 الأحداث")
        // The ten latest security events, with time of day only.
        for (e in db.recentSecEvents(10)) line(root, "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(e.t))} · ${e.kind}", ui.muted)
    }

    // الإعدادات والتشخيص
    private fun settings(root: LinearLayout) {
        // Settings tab: limits, alerts, cameras, theme, places quota, navigation, notifications,
        // emergency contact and diagnostics.
        val prefs = Prefs(this)
        val limitIn = field(root, "الحد (كم/س)", "${prefs.limit}")
        buttons(root, "💾 سجّل الحد" to {
            val v = num(limitIn)
            // The limit is stored as a whole number, so 80.9 becomes 80.
            if (v == null) toast("اكتب الحد بالأرقام") else { prefs.limit = v.toInt(); toast("✅ الحد ${prefs.limit}"); show("settings") }
        })
        toggle(root, "تنبيه السرعة", prefs.speedAlerts) { prefs.speedAlerts = it }
        toggle(root, "تنبيه المطبات والرادارات", prefs.hazardAlerts) { prefs.hazardAlerts = it }
        toggle(root, "مطبات السيرفر", prefs.cloudHazards) { prefs.cloudHazards = it }
        toggle(root, "GPS الموبايلات المرافقة", prefs.useCompanionGps) { prefs.useCompanionGps = it }
        choose(root, "مسافة تنبيه المطب (م)", RoadMemory.BUMP_WARN_OPTIONS, prefs.bumpWarnM) { prefs.bumpWarnM = it }
        toggle(root, "اسكت وانت ماشى بالراحة", prefs.quietSlow) { prefs.quietSlow = it }
        toggle(root, "صور تلقائية للمطبات", prefs.autoShots) { prefs.autoShots = it }
        // The empty string means automatic camera choice; the other options are the ids Guard's
        // camera lists.
        choose(root, "كاميرا الطريق", listOf("") + Guard.cam.cameraIds(), prefs.roadCam, { if (it.isEmpty()) "تلقائى" else "📷 $it" }) { prefs.roadCam = it }
        // Theme 0, 1 and 2 are automatic, day and night, as the label list shows.
        choose(root, "الشكل", listOf(0, 1, 2), prefs.theme, { listOf("تلقائى", "نهار", "ليل")[it] }) { prefs.theme = it }
        toggle(root, "ركنة تلقائية", prefs.autoPark) { prefs.autoPark = it }
        toggle(root, "العداد من الـGPS", prefs.autoOdo) { prefs.autoOdo = it }
        toggle(root, "درجة الرحلة", prefs.tripScore) { prefs.tripScore = it }
        choose(root, "استراحة كل (دقيقة)", Wellness.OPTIONS, prefs.breakMin, { if (it == 0) "مقفول" else "$it" }) { prefs.breakMin = it }
        toggle(root, "ابدأ السواقة لوحدها", prefs.autoStart) { prefs.autoStart = it }
        toggle(root, "فقاعة الرجوع", prefs.backBubble) { prefs.backBubble = it }
        // The overlay permission button appears only on API 23 and above while the permission is
        // missing. The back bubble cannot show without it.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this))
            buttons(root, "🫧 اسمح بالظهور فوق التطبيقات" to {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            })
        toggle(root, "البحث عن الأماكن القريبة", prefs.placesApiOn) { prefs.placesApiOn = it }
        // The label shows how many searches this month's key has used; the options are caps on
        // searches per month.
        choose(root, "بحث الأماكن فى الشهر (استخدمت ${prefs.placesUsedThisMonth(ym(System.currentTimeMillis()))})",
            listOf(0, 50, Nearby.DEFAULT_CAP, 500, Nearby.MAX_CAP), prefs.placesCap) { prefs.placesCap = it }
        choose(root, "الطريق على", listOf(0, 1), prefs.navMode, { if (it == 0) "خريطة التطبيق" else "تطبيق خرايط تانى" }) { prefs.navMode = it }
        toggle(root, "اقرا الرسايل وانا سايق", prefs.readNotifs) {
            prefs.readNotifs = it
            // Turning it on opens the system's notification-access screen; turning it off only
            // saves the flag.
            if (it) startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        val nameIn = field(root, "اسم جهة الطوارئ", prefs.emergencyName)
        val phoneIn = field(root, "رقم الطوارئ", prefs.emergencyPhone)
        buttons(root, "💾 سجّل الطوارئ" to {
            prefs.emergencyName = nameIn.text.toString().trim(); prefs.emergencyPhone = phoneIn.text.toString().trim(); toast("✅ اتسجّل")
        })
        title(root, "🩺 التشخيص")
        // Each diagnostic stores its text in info and redraws, and info is shown at the bottom of
        // the tab.
        buttons(root, "🩺 فحص الجهاز" to { info = DeviceCheck.asText(DeviceCheck.report(this)); show("settings") },
            "🧾 سجل أعطال التطبيق" to { info = CrashLog.historyText(this) ?: "مفيش أعطال متسجّلة"; show("settings") })
        buttons(root, "🎙️ سجل الصوت" to { info = VoiceDiag.recent().ifEmpty { listOf("مفيش حاجة لسه") }.joinToString("\n"); show("settings") },
            "📡 الـGPS" to {
                // GPS statistics at this moment: fix count, rate per second, and average and
                // 90th-percentile accuracy when they are known.
                val g = DriveService.State.gpsStats.summary(System.currentTimeMillis())
                info = "📡 ${g.fixes} قراءة · ${"%.1f".format(Locale.US, g.perSec)}/ث" +
                    (g.avgAccM?.let { " · دقة ${it.toInt()} م" } ?: "") + (g.p90AccM?.let { " · p90 ${it.toInt()} م" } ?: "")
                show("settings")
            }, "🔊 جرّب الصوت" to { Speaker.say(Speaker.testLine(), kind = SpeechKind.ANSWER) })
        if (info.isNotEmpty()) line(root, info)
    }

    // ── أوسكار: السمع والفهم والتنفيذ ──

    /** One command without the wake word: the mic button, or after "yes?". */
    private fun listenOnce() {
        // Opens a command window of COMMAND_MAX_WAIT_MS so that heard() takes the next speech as a
        // command without the wake word.
        val p = Prefs(this)
        awaitingUntil = System.currentTimeMillis() + WakeCapturePolicy.COMMAND_MAX_WAIT_MS
        // The screen listener is stopped first so that the one-shot listener can use the
        // microphone.
        ScreenEars.stop(this, ears)
        // After one result, heard() handles it and the normal screen listener comes back.
        ears = WakeListener(this, { heard(it); ears = null; restartEars() }, {}).also {
            it.start(p.voiceLang, p.voiceOffline, ScreenEars.useEars(this, p), oneShot = true) {
                // When the one-shot session ends, the window is closed and screen listening
                // resumes, whether or not anything was heard.
                awaitingUntil = 0; ears = null; restartEars()
            }
        }
    }

    /** Listens again with the engine and settings as they are now. */
    private fun relisten() { ScreenEars.stop(this, ears); ears = null; restartEars() }

    /**
     * Starts screen listening only when none is running and the activity counts itself in
     * State.screens, that is between onResume and onPause.
     */
    private fun restartEars() {
        if (ears == null && DriveService.State.screens > 0) ears = ScreenEars.start(this)
    }

    /** What the recognizer heard: a yes/no for a pending question, a wake word, or a command. */
    private fun heard(transcripts: List<String>) {
        // The first non-blank alternative is used; a list that is all blank is ignored.
        val raw = transcripts.firstOrNull { it.isNotBlank() } ?: return
        // A pending question takes the next speech as its answer, whatever it says.
        pending?.let { u ->
            pending = null; awaitingUntil = 0
            // The text is normalized before being read as yes or no.
            when (EgyptWords.yesNo(VoiceEngine.normalize(raw))) {
                // Yes first saves any words the guess learned and rebuilds the engine, so later
                // speech uses them, then carries out the command.
                true -> { if (u.learn.isNotEmpty()) { Prefs(this).addLearned(u.learn); rebuildEngine() }; carryOut(u) }
                false -> reply("تمام، مش هعمل حاجة")
                // Neither yes nor no: pending is already cleared, so the same speech is handled
                // again as new input and the question is dropped.
                null -> heard(transcripts)
            }
            return
        }
        // While calledNow() accepts the awaiting deadline, the speech counts as a command with no
        // wake word needed.
        val now = System.currentTimeMillis()
        if (calledNow(false, now, awaitingUntil, 0L)) {
            awaitingUntil = 0
            // A wake word said anyway is removed from the text; otherwise the whole normalized
            // transcript is the command.
            val tail = engine.afterWake(raw)?.takeIf { it.isNotBlank() } ?: VoiceEngine.normalize(raw)
            // FreeText.tail recovers the raw wording that matches the tail, which commands such as
            // notes use instead of the normalized text.
            return understand(tail, FreeText.tail(raw, tail))
        }
        // Outside the window, the wake word decides: speech without it is ignored.
        when (WakeCapturePolicy.action(transcripts, engine)) {
            WakeRecognitionAction.NO_WAKE -> {}
            WakeRecognitionAction.WAKE_ONLY -> {
                // The window opens before the "yes" line, so a command spoken over it still
                // counts.
                awaitingUntil = now + WakeCapturePolicy.COMMAND_MAX_WAIT_MS
                // listenOnce() runs only after the prompt has been spoken.
                Oscar.sayThen("yes", "", "نعم؟") { listenOnce() }
            }
            WakeRecognitionAction.INLINE_COMMAND -> {
                // Takes the first alternative that has words after the wake word. The !! on the
                // next line holds because this filter has just found a non-blank tail.
                val t = transcripts.firstOrNull { !engine.afterWake(it).isNullOrBlank() } ?: return
                val tail = engine.afterWake(t)!!
                understand(tail, FreeText.tail(t, tail))
            }
        }
    }

    /**
     * Called after any change to wake names, learned words, custom phrases or disabled commands,
     * and on each resume.
     */
    private fun rebuildEngine() {
        val p = Prefs(this)
        engine = VoiceEngine(p.wakeNames, p.learnedWords(), p.customPhrases(), p.disabledCommands)
    }

    private fun understand(text: String, raw: String) {
        EgyptWords.correction(text)?.let { (from, to) ->
            Prefs(this).addLearned(mapOf(from to to)); rebuildEngine()
            // With nothing to redo, Oscar only confirms what was learned.
            val redo = last ?: return reply("اتعلمت «$to» بدل «$from»")
            // Redoes the last command with the word swapped: if the last text was "a b c" and the
            // correction replaces b with d, "a d c" is understood again.
            return understand(redo.heard.split(' ').joinToString(" ") { if (it == from) to else it }, redo.rawHeard)
        }
        // Text that matches no command gets the "didn't understand" reply.
        val u = engine.understand(text, raw) ?: return reply("معلش، مافهمتش")
        // An unsure match is asked back as a question and kept in pending for the yes or no.
        if (!u.sure) { pending = u; return ask("قصدك «${u.match.command.title}»؟") }
        // Commands that the catalog marks for confirmation are asked about even when the match is
        // sure.
        if (u.match.command.confirm) { pending = u; return ask("${u.match.command.title}؟ قول أيوه أو لأ") }
        // A repeat that the guard refuses is dropped without a reply.
        if (!repeat.allow(u.match.command.id, u.match.slot, System.currentTimeMillis())) return
        carryOut(u)
    }

    /**
     * After the question, a window opens for the answer without the wake word.
     */
    private fun ask(q: String) {
        say(q)
        awaitingUntil = System.currentTimeMillis() + WakeCapturePolicy.COMMAND_MAX_WAIT_MS
    }

    /**
     * Replies are muted when oscarReplies is off; questions from ask() are spoken regardless.
     */
    private fun reply(text: String) { if (Prefs(this).oscarReplies) say(text) }

    /**
     * While the car moves at MOVING_KMH or faster, Etiquette.brief may shorten the spoken text.
     * The full text is still kept in said for the screen.
     */
    private fun say(text: String) {
        val busy = (DriveService.State.speedKmh ?: 0f) >= Etiquette.MOVING_KMH
        Speaker.say(Etiquette.brief(text, busy), kind = SpeechKind.ANSWER)
        said = text
        // Redraws only the drive tab, the one that shows what Oscar said.
        if (tab == "drive") build()
    }

    /**
     * last is set before running, so a correction can redo even a command that failed.
     */
    private fun carryOut(u: Understood) {
        last = u
        // A null result means the command replies later itself, as the network lookups do.
        reply(command(u.match.command.id, u.match.slot.orEmpty(), u.rawHeard) ?: return)
    }

    /** Carries out one catalog command; the reply, or null when the command replies itself. */
    private fun command(id: String, slot: String, raw: String): String? {
        // Every command reads the same live state; network commands return null and reply from
        // their fetch callback.
        val s = DriveService.State
        val prefs = Prefs(this)
        val db = Db.get(this)
        val now = System.currentTimeMillis()
        // screen.x switches to tab x before anything else.
        if (id.startsWith("screen.")) { show(id.removePrefix("screen.")); return "حاضر" }
        // While a photo waits for its kind, the four bump and pothole ids confirm that photo
        // instead of marking directly.
        if (capture.current != null && id in setOf("road.bump", "road.pothole", "road.bump1", "road.pothole1")) return shotConfirmed(id)
        // Command ids not handled here fall to the last branch, which says the command is not
        // available yet.
        return when (id) {
            "help" -> "أقدر: " + VoiceCatalog.ALL.take(12).joinToString("، ") { it.title } + "… وأكتر"
            "cancel" -> { pending = null; capture.discard(); "تمام" }
            "sys.night", "sys.day" -> { prefs.theme = if (id == "sys.night") 2 else 1; s.night = id == "sys.night"; build()
                // The theme is saved and s.night set before build(), so the rebuilt screen is
                // already in the new colours.
                if (s.night) "الشكل الليلى" else "الشكل النهارى" }
            "sys.home" -> { startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); "حاضر" }
            "nav.open" -> { startActivity(Intent(this, MapActivity::class.java)); "فتحت الخريطة" }
            "info.speed" -> s.speedKmh?.let { "سرعتك ${it.toInt()} كيلو" } ?: "مش عارف سرعتك لسه"
            "info.trip" -> if (s.tripActive) "مشيت ${"%.1f".format(Locale.US, s.tripKm)} كيلو فى ${TimerVoice.clock(s.tripMovingS * 1000)}" else "مفيش رحلة شغّالة"
            "info.limit" -> SpokenNumbers.minutes(slot)?.let { prefs.limit = it; s.limitKmh = prefs.limit; "الحد بقى ${prefs.limit}" } ?: "الحد ${prefs.limit}"
            "time.now" -> "الساعة " + SimpleDateFormat("h:mm", Locale.US).format(Date(now))
            "drive.score" -> db.trips().firstOrNull { it.score != null }?.let { "آخر رحلة ${it.score} من 100، ${DrivingScore.label(it.score!!)}" } ?: "لسه مفيش رحلة متقيّمة"
            "timer.set" -> TimerVoice.minutes(slot)?.let { s.timerEndMs = now + it * 60_000L; "مؤقت $it دقيقة" } ?: "كام دقيقة؟"
            "timer.stop" -> { s.timerEndMs = 0; "لغيت المؤقت" }
            "sw.start" -> { s.swStartMs = now; s.swAccumMs = 0; "بدأت العداد" }
            "sw.stop" -> { if (s.swStartMs > 0) s.swAccumMs += now - s.swStartMs; s.swStartMs = 0; "عدّى ${TimerVoice.clock(s.swAccumMs)}" }
            "note.remind", "note.add", "task.add" -> {
                // Reads the wording from the raw speech; null means it could not be read as a
                // note.
                val a = NoteVoice.parse(raw, now) ?: return "مافهمتش الملاحظة"
                // task.add makes a plain note a task; a reminder parsed with a time keeps its
                // kind.
                val kind = if (id == "task.add" && a.kind == NoteKind.NOTE) NoteKind.TASK else a.kind
                // A place named in the note is looked up among saved places; an unknown name
                // leaves the location empty.
                val place = a.place?.let { db.place(it) }
                db.addNote(kind.name.lowercase(), a.text, a.dueMs, place?.lat, place?.lng, place?.name)
                "سجّلت: ${a.text}" + (a.dueMs?.let { " الساعة " + SimpleDateFormat("h:mm", Locale.US).format(Date(it)) } ?: "")
            }
            "notes.read" -> db.notes(includeDone = false).take(5).joinToString("، ") { it.text }.ifEmpty { "مفيش ملاحظات" }
            "car.odo" -> OdoVoice.parse(raw)?.let { setOdometer(it) } ?: "قول الرقم، زى «العداد 45 ألف»"
            "car.maint" -> {
                // Reads which items were changed, and optionally an interval, from the raw speech.
                val a = MaintVoice.parse(raw) ?: return "مين اللى اتغيّر؟"
                val odo = prefs.odoKm.toInt()
                // Names with no matching item are skipped; each item found is marked done at the
                // current odometer.
                val done = a.items.mapNotNull { db.maintByName(it) }.onEach { db.maintDone(it.id, odo, a.everyKm) }
                if (done.isEmpty()) "مش لاقى البند ده" else "سجّلت ${done.joinToString(" و") { it.name }} على ${Odometer.fmtKm(odo.toDouble())}"
            }
            "fuel.add" -> {
                // Litres, an amount paid, a grade and "full" can each be missing from the speech.
                val a = FuelVoice.parse(raw) ?: return "قول كام لتر أو بكام"
                // A grade that was not spoken falls back to the saved one.
                val grade = a.grade ?: Grade.of(prefs.fuelGrade)
                val ppl = grade?.let { FuelPrices.current(prefs.fuelPrices(), it) }
                // Litres come from the speech; failing that, from the amount and the grade's
                // current price. Without either, nothing is recorded.
                val litres = a.liters ?: a.amount?.let { amt -> ppl?.let { FuelBook.litersFor(amt, it) } } ?: return "محتاج سعر اللتر عشان أحسب"
                // The amount paid falls back to price × litres (20 L at 15 gives 300), otherwise
                // 0. A fill is partial unless "full" was said.
                db.addFill(prefs.odoKm.toInt(), litres, a.amount ?: (ppl?.times(litres) ?: 0.0), a.full ?: false, grade, ppl)
                "سجّلت ${"%.1f".format(Locale.US, litres)} لتر"
            }
            "fuel.left" -> FuelBook.remaining(db.fillRecs(), prefs.odoKm, prefs.tankL, prefs.provisionalRate)
                ?.let { "فاضل حوالى ${it.liters.toInt()} لتر، تكفى ${(it.liters / it.rateUsed * 100).toInt()} كيلو" } ?: "محتاج سعة التانك وتفويلة لآخرها"
            "maint.next" -> db.maint().map { it to CarCare.status(it, prefs.odoKm.toInt(), now) }.sortedWith(CarTabComparator()).firstOrNull()
                ?.let { "${it.first.name}: ${CarCare.describe(it.second)}" } ?: "مفيش بنود صيانة"
            "park.save" -> parkHere()
            "car.find" -> if (findCar()) "دى العربية" else "مفيش مكان متسجّل للعربية"
            "road.bump" -> mark(HazardType.BUMP)
            "road.pothole" -> mark(HazardType.POTHOLE)
            "road.bump1" -> mark(HazardType.BUMP, true)
            "road.pothole1" -> mark(HazardType.POTHOLE, true)
            "road.radar" -> mark(HazardType.RADAR)
            "road.danger" -> mark(HazardType.DANGER)
            "road.info" -> ahead()
            "road.shot" -> roadShot()
            "sec.arm", "sec.disarm" -> { Guard.setArmedFromCar(id == "sec.arm"); if (id == "sec.arm") "العربية متأمّنة" else "فتحت الحماية" }
            "sec.status" -> (if (prefs.securityOn) "وضع الأمان شغّال" else "وضع الأمان مقفول") + (if (prefs.armed) "، والعربية متأمّنة" else "، والعربية مش متأمّنة")
            "sec.record" -> { DriveService.send(this, DriveService.ACTION_RECORD, 30); "بسجّل 30 ثانية" }
            "app.open", "app.close" -> {
                // The app's own screens by their tab names first ("افتح العربية"), then the phone's apps.
                val n = VoiceEngine.normalize(slot)
                // A slot equal to any single word of a tab label opens that tab. Only app.open
                // does this; app.close goes on to the phone's apps.
                TABS.firstOrNull { (_, label) -> VoiceEngine.normalize(label).split(' ').any { it == n } }
                    ?.takeIf { id == "app.open" }?.let { show(it.first); return "حاضر" }
                // The list of apps is every launcher activity on the phone, with its label and
                // package.
                val apps = packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                    .map { InstalledApp(it.loadLabel(packageManager).toString(), it.activityInfo.packageName) }
                // No single clear winner, because of no match or a tie, gives "not found".
                val app = AppNames.clearWinner(AppNames.match(slot, apps)) ?: return "مش لاقى تطبيق اسمه $slot"
                // Opening also puts up the back bubble. Closing only sends the phone to the home
                // screen; the app itself stays as it was.
                if (id == "app.open") packageManager.getLaunchIntentForPackage(app.pkg)?.let { startActivity(it); BackBubble.show(this) }
                else startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                if (id == "app.open") "فتحت ${app.label}" else "قفلت ${app.label}"
            }
            "nav.home", "nav.work" -> savedPlace(if (id == "nav.home") "البيت" else "الشغل")?.let { go(it.lat, it.lng, it.name) }
                ?: "احفظ مكان «${if (id == "nav.home") "البيت" else "الشغل"}» الأول"
            "nav.goto" -> savedPlace(slot)?.let { go(it.lat, it.lng, it.name) } ?: run {
                // A name that is not saved is searched online; the reply arrives from the
                // callback.
                fetch(OsmSearch.url(slot, s.lat, s.lng)) { body ->
                    val r = body?.let { OsmSearch.parse(it) }?.let { l -> s.lat?.let { la -> Nearby.nearest(l, la, s.lng!!) } ?: l.firstOrNull() }
                    reply(r?.let { go(it.lat, it.lng, it.name.ifBlank { slot }) } ?: "مش لاقى «$slot»")
                }
                // null tells carryOut() not to reply now.
                null
            }
            "place.save" -> {
                // A place is saved at the current fix, so a fix is required.
                val lat = s.lat ?: return "مفيش مكان لسه"
                // A name that is blank after tidying gets the question of what to call it.
                val name = PlaceNames.tidy(slot).ifBlank { return "تسميه إيه؟" }
                db.addPlace(name, lat, s.lng!!); "حفظت «$name»"
            }
            "nav.fuel", "nav.fuel.list", "nav.near" -> {
                // nav.near needs a recognised kind in the slot; the two fuel ids always look for
                // fuel.
                val kind = if (id == "nav.near") Nearby.kindOf(slot) ?: return "مش عارف أدوّر على «$slot»" else Nearby.KINDS.first { it.id == "fuel" }
                val lat = s.lat ?: return "مفيش مكان لسه"; val lng = s.lng!!
                val month = ym(now)
                // The search is refused when it is turned off or this month's count has reached
                // the cap, each with its own reply.
                if (!Nearby.allowed(prefs.placesApiOn, prefs.placesUsedThisMonth(month), prefs.placesCap))
                    return if (!prefs.placesApiOn) "البحث عن الأماكن القريبة مقفول — افتحه من الإعدادات" else "خلص عدد البحث بتاع الشهر ده"
                // A kind with no query for the map service is reported and not counted.
                val q = OsmNearby.query(kind.id, lat, lng) ?: return "مش عارف أدوّر على ${kind.ar}"
                // The count goes up before the request, so a search that fails still uses the
                // quota.
                prefs.countPlaces(month)
                // The query is POSTed, and the answer replaces the nearby list that place.call
                // reads.
                fetch(OsmNearby.URL, q) { body ->
                    nearby = (body?.let { OsmNearby.parse(it, kind.ar) } ?: emptyList()).sortedWith(NearbyListComparator(lat to lng))
                    val first = nearby.firstOrNull()
                    // Names the nearest result with its spoken distance, then lists every result
                    // with its distance in metres.
                    reply(if (first == null) "مفيش ${kind.ar} قريب" else "أقرب ${kind.ar}: ${first.name} على ${Geo.sayDistance(Geo.distanceM(lat, lng, first.lat, first.lng))}" +
                        nearby.joinToString("") { "\n• ${it.name} · ${Geo.distanceM(lat, lng, it.lat, it.lng).toInt()} م" })
                }
                // The reply comes from the fetch callback.
                null
            }
            "place.call" -> nearby.firstOrNull { it.phone != null }?.let {
                // The first result that has a phone number is called, through the dialer only, so
                // the user still presses call.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${it.phone}"))); "بتصل بـ ${it.name}"
            } ?: "مفيش رقم للمكان"
            "weather" -> {
                // Falls back to the last saved position; a stored 0.0 counts as none.
                val lat = s.lat ?: prefs.lastLat.takeIf { it != 0.0 } ?: return "مفيش مكان لسه"
                val lng = s.lng ?: prefs.lastLng
                fetch(Weather.url(lat, lng)) { body ->
                    reply(try {
                        // A null body, missing fields or bad JSON all throw here and end in the
                        // "can't get the weather" reply.
                        val j = JSONObject(body!!); val c = j.getJSONObject("current"); val d = j.optJSONObject("daily")
                        // The first daily value, or null when it is missing or NaN.
                        fun day(k: String) = d?.optJSONArray(k)?.optDouble(0)?.takeIf { !it.isNaN() }
                        Weather.say(WeatherNow(c.getDouble("temperature_2m"), c.getInt("weather_code"), c.optDouble("wind_speed_10m").takeIf { !it.isNaN() },
                            day("temperature_2m_max"), day("temperature_2m_min"), day("precipitation_probability_max")?.toInt()))
                    } catch (e: Exception) { "مش عارف أجيب الجو دلوقتى" })
                }
                // The weather is spoken from the callback.
                null
            }
            "media.up", "media.down", "media.mute", "media.unmute", "media.set" -> {
                // Volume commands all act on the music stream.
                val am = (getSystemService(AUDIO_SERVICE) as AudioManager)
                val music = AudioManager.STREAM_MUSIC
                // Up and down move by a tenth of the maximum and at least 1, kept within 0..max:
                // max 15 gives steps of 1, max 30 steps of 3. media.set maps 0–100 onto the
                // maximum: 50 of 15 gives 7.
                when (id) {
                    "media.up", "media.down" -> am.setStreamVolume(music, (am.getStreamVolume(music) +
                        (if (id == "media.up") 1 else -1) * maxOf(1, am.getStreamMaxVolume(music) / 10)).coerceIn(0, am.getStreamMaxVolume(music)), 0)
                    "media.mute" -> am.adjustStreamVolume(music, AudioManager.ADJUST_MUTE, 0)
                    "media.unmute" -> am.adjustStreamVolume(music, AudioManager.ADJUST_UNMUTE, 0)
                    else -> SpokenNumbers.minutes(slot)?.let { am.setStreamVolume(music, (am.getStreamMaxVolume(music) * it.coerceIn(0, 100) / 100), 0) }
                        ?: return "قول رقم من 0 لـ 100"
                }
                "الصوت ${am.getStreamVolume(music)} من ${am.getStreamMaxVolume(music)}"
            }
            "media.pause", "media.play", "media.next", "media.prev" -> {
                // getValue cannot fail here, because this branch is reached only with one of the
                // four ids.
                val key = mapOf("media.pause" to KeyEvent.KEYCODE_MEDIA_PAUSE, "media.play" to KeyEvent.KEYCODE_MEDIA_PLAY,
                    "media.next" to KeyEvent.KEYCODE_MEDIA_NEXT, "media.prev" to KeyEvent.KEYCODE_MEDIA_PREVIOUS).getValue(id)
                val am = (getSystemService(AUDIO_SERVICE) as AudioManager)
                // A key press needs both down and up events to reach the media player.
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key)); "حاضر"
            }
            "media.music" -> outside(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC), "شغّلت الأغانى")
            "media.spotify" -> outside(Intent(Intent.ACTION_VIEW, Uri.parse("spotify:search:" + slot)), "فتحت سبوتيفاى")
            "yt.search" -> outside(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" +
                URLEncoder.encode(slot, "UTF-8"))), "بدوّر على يوتيوب")
            "notif.read" -> if (!prefs.readNotifs) "قراية الإشعارات مقفولة — افتحها من الإعدادات"
                else NotifReader.arrived.takeLast(3).joinToString("، ").ifEmpty { "مفيش رسايل جديدة" }.also { NotifReader.arrived.clear() }
            "messenger.send" -> MessengerVoice.parse(raw, prefs.wakeNames, true)?.let {
                // Shares the spoken body as plain text to one fixed package; the user still picks
                // the recipient there.
                outside(Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.orca").putExtra(Intent.EXTRA_TEXT, it.body),
                    "ابعت لـ ${it.recipient} على ماسنجر")
            } ?: "لمين وتقوله إيه؟"
            "wa.send" -> WaVoice.parse(raw)?.let { a ->
                val c = WaVoice.contact(a.name, db.contacts()) ?: return "مش لاقى «${a.name}» فى الأسماء"
                // A phone number that EgyptPhone cannot format gives the "number not right" reply
                // and sends nothing.
                whatsApp(c.phone, a.text) ?: return "رقم ${c.name} مش مظبوط"
                "بعت لـ ${c.name}"
            } ?: "لمين وتقوله إيه؟"
            "emergency" -> {
                // Without an emergency number nothing is sent and nothing is dialled.
                if (prefs.emergencyPhone.isBlank()) return "اكتب رقم الطوارئ فى الإعدادات"
                // Without a fix the message is sent with an empty location.
                val where = s.lat?.let { Geo.mapsLink(it, s.lng!!) } ?: ""
                whatsApp(prefs.emergencyPhone, "محتاج مساعدة. مكانى: $where")
                // The message is opened first, then the dialer; the dialer waits for the user to
                // place the call.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${prefs.emergencyPhone}")))
                "بعت مكانك لـ ${prefs.emergencyName.ifBlank { prefs.emergencyPhone }} وبتصل"
            }
            else -> "الأمر ده لسه مش متاح هنا"
        }
    }

    /**
     * PlaceNames.match picks one saved name for the spoken text; the first place with exactly that
     * name is returned.
     */
    private fun savedPlace(spoken: String) = Db.get(this).places().let { all -> PlaceNames.match(all.map { it.name }, spoken)?.let { n -> all.first { it.name == n } } }

    /** Opens the way to a place: the map here, or an outside map app with the back bubble (Prefs.navMode). */
    private fun go(lat: Double, lng: Double, label: String): String {
        // Each navigation is counted under the current month, whichever map opens.
        Prefs(this).countNav(ym(System.currentTimeMillis()))
        // navMode 0 opens the in-app map; anything else sends a geo: link to another map app.
        if (Prefs(this).navMode == 0) showOnMap(lat, lng, label)
        else outside(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")), "")
        return "رايحين $label"
    }

    /** Hands off to another app, with the bubble that brings the driver back. */
    private fun outside(i: Intent, reply: String): String {
        // The bubble shows only after the start succeeds. With no app to handle the intent, the
        // reply becomes a "no app for this" message.
        try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); BackBubble.show(this) }
        catch (e: ActivityNotFoundException) { return "مفيش تطبيق للحاجة دى" }
        return reply
    }

    /**
     * Returns the formatted number when the message was handed off, or null when the phone number
     * could not be formatted.
     */
    private fun whatsApp(phone: String, text: String): String? {
        val n = EgyptPhone.forWhatsApp(phone) ?: return null
        // The text is URI-encoded into the link's text parameter.
        outside(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$n?text=" + Uri.encode(text))), "")
        return n
    }

    /** GET (or POST [post]) on a worker thread; [done] gets the body, or null, on the main thread. */
    private fun fetch(url: String, post: String? = null, done: (String?) -> Unit) = Thread {
        // Runs on a new thread; an IOException or a non-2xx code gives null.
        val body = try {
            (URL(url).openConnection() as HttpURLConnection).run {
                // 10 s to connect and 20 s to read, so a slow service ends in a null body rather
                // than a hang.
                connectTimeout = 10_000; readTimeout = 20_000
                setRequestProperty("User-Agent", "OscarDrive/1.0.92")
                // A POST body switches the method; without one the request is a GET.
                if (post != null) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(post.toByteArray()) } }
                if (responseCode !in 200..299) null else inputStream.bufferedReader().readText()
            }
        } catch (e: IOException) { null }
        // done always runs on the main thread, so the callbacks may touch views and call reply().
        runOnUiThread { done(body) }
    }.start()

    // الأماكن المحفوظة والمتكررة
    private fun places(root: LinearLayout) {
        // Places tab: add by map or coordinates, the saved list, and suggestions from where trips
        // end.
        val db = Db.get(this)
        val prefs = Prefs(this)
        val nameIn = field(root, "اسم المكان")
        val coordsIn = field(root, "الإحداثيات (30.04, 31.23)")
        buttons(root, "📍 من الخريطة" to {
            val name = PlaceNames.tidy(nameIn.text.toString())
            // A name is required before the map picker opens.
            if (name.isBlank()) toast("اكتب اسم المكان الأول") else
                startActivityForResult(Intent(this, MapActivity::class.java).putExtra("pick", true).putExtra("label", name), REQ_PICK.also { pickName = name })
        }, "💾 بالإحداثيات" to {
            val name = PlaceNames.tidy(nameIn.text.toString())
            // Splits on a comma, an Arabic comma or spaces: "30.04, 31.23" gives two parts, and
            // anything else is refused.
            val parts = coordsIn.text.toString().split(',', '،', ' ').filter { it.isNotBlank() }
            val c = if (parts.size == 2) Coords.parse(parts[0], parts[1]) else null
            if (name.isBlank() || c == null) toast("اكتب الاسم والإحداثيات صح") else { db.addPlace(name, c.first, c.second); show("places") }
        })
        for (p in db.places()) buttons(root, "📍 ${p.name}" to { reply(go(p.lat, p.lng, p.name)) }, "🗑️" to { db.deletePlace(p.id); show("places") })
        val now = System.currentTimeMillis()
        // Trip ends from the last WINDOW_DAYS days (86,400,000 ms a day), leaving out spots
        // already saved or dismissed.
        val often = FrequentPlaces.find(db.tripEnds(now - FrequentPlaces.WINDOW_DAYS * 86_400_000L), db.places().map { it.lat to it.lng },
            prefs.dismissedSpots(), now)
        // The heading shows only when there is at least one suggestion.
        if (often.isNotEmpty()) title(root, "🔁 أماكن بتروحها كتير")
        for (f in often) {
            // Coordinates are shown to four decimals.
            line(root, "${f.visits} مرة · ${FrequentPlaces.partOfDay(f.usualHour)} · ${"%.4f".format(Locale.US, f.lat)}, ${"%.4f".format(Locale.US, f.lng)}")
            buttons(root, "💾 احفظه" to {
                val name = PlaceNames.tidy(nameIn.text.toString())
                // Saving a suggestion uses the name typed in the field at the top.
                if (name.isBlank()) toast("اكتب اسم المكان الأول") else { db.addPlace(name, f.lat, f.lng); show("places") }
            }, "✖️ مش مهم" to { prefs.dismissSpot(f.lat, f.lng); show("places") })
        }
    }

    /**
     * Set just before the map picker opens and read when its result comes back.
     */
    private var pickName = ""

    /**
     * Results of the map picker and the vCard picker; the tab is redrawn after either.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or an empty result changes nothing.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            // A missing coordinate extra would read as 0.0.
            REQ_PICK -> { Db.get(this).addPlace(pickName, data.getDoubleExtra("lat", 0.0), data.getDoubleExtra("lng", 0.0)); toast("✅ حفظت «$pickName»") }
            REQ_VCARD -> {
                // No document, or a stream that cannot be opened, ends here without a toast.
                val text = data.data?.let { contentResolver.openInputStream(it)?.bufferedReader()?.readText() } ?: return
                val found = VCardContacts.parse(text).contacts
                // Imported contacts are added or merged with existing ones; the toast gives both
                // counts.
                if (found.isEmpty()) toast("الملف مافيهوش أسماء أقدر أقراها")
                else Db.get(this).importDirectoryContacts(found).let { toast("✅ اتضاف ${it.added} واتدمج ${it.merged}") }
            }
        }
        show(tab)
    }

    // الأسماء: اللى أوسكار بيبعتلهم والدليل
    private fun contacts(root: LinearLayout) {
        // Contacts tab: Oscar's contacts that messages go to, then the searchable directory.
        val db = Db.get(this)
        val nameIn = field(root, "الاسم")
        val phoneIn = field(root, "الرقم")
        buttons(root, "➕ لأوسكار" to {
            // Both name and number are required for either list.
            if (nameIn.text.isBlank() || phoneIn.text.isBlank()) toast("اكتب الاسم والرقم") else { db.addContact(nameIn.text.toString().trim(), phoneIn.text.toString().trim()); show("contacts") }
        }, "➕ للدليل" to {
            if (nameIn.text.isBlank() || phoneIn.text.isBlank()) toast("اكتب الاسم والرقم") else { db.addDirectoryContact(nameIn.text.toString().trim(), listOf(phoneIn.text.toString().trim())); show("contacts") }
        })
        // The name button does nothing; editing takes the top fields, and a blank field keeps the
        // old value.
        for (c in db.contacts()) buttons(root, "👤 ${c.name} · ${c.phone}" to {}, "✏️" to {
            db.updateContact(c.id, nameIn.text.toString().trim().ifBlank { c.name }, listOf(phoneIn.text.toString().trim().ifBlank { c.phone })); show("contacts")
        }, "🗑️" to { db.deleteContact(c.id); show("contacts") })
        title(root, "📒 الدليل")
        // Any text document can be picked; the result arrives in onActivityResult under REQ_VCARD.
        buttons(root, "📥 استورد vCard" to {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"), REQ_VCARD)
        })
        val search = field(root, "دوّر فى الدليل")
        // A separate column, so searching redraws only this list and not the whole tab.
        val list = ui.col()
        root.addView(list, ui.lp(Ui.MATCH, Ui.WRAP))
        // The number shown starts at 200 and grows by 200 with each "more"; it is boxed so the
        // closures can change it.
        val visible = Ref.IntRef().apply { element = 200 }
        // Boxed so the lambda can call itself from its own "more" button.
        val render = Ref.ObjectRef<() -> Unit>()
        // Filters by normalized name or by raw phone digits; an empty query matches everyone.
        render.element = {
            list.removeAllViews()
            val q = VoiceEngine.normalize(search.text.toString())
            val all = db.contactDirectory().filter { q.isEmpty() || VoiceEngine.normalize(it.name).contains(q) || it.tels.any { t -> t.contains(q) } }
            for (c in all.take(visible.element)) buttons(list, "📇 ${c.name} · ${c.tels.joinToString(" / ")}" to {}, "✏️" to {
                // A blank phone field keeps the contact's existing numbers; a filled one replaces
                // them with that single number.
                db.updateDirectoryContact(c.id, nameIn.text.toString().trim().ifBlank { c.name }, listOf(phoneIn.text.toString().trim()).filter { it.isNotEmpty() }.ifEmpty { c.tels })
                show("contacts")
            }, "🗑️" to { db.deleteDirectoryContact(c.id); show("contacts") })
            if (all.size > visible.element) buttons(list, "⬇️ كمان" to { visible.element += 200; render.element() })
            if (all.isEmpty()) line(list, "مفيش أسماء", ui.muted)
        }
        // Redraws the list as the query changes.
        search.addTextChangedListener(ContactDirectoryWatcher(visible, render))
        // First draw, with an empty query.
        render.element()
    }

    // الملاحظات والمهام والتذكيرات
    private fun notes(root: LinearLayout) {
        // Notes tab: each note is a row with done and delete buttons.
        val db = Db.get(this)
        val all = db.notes()
        if (all.isEmpty()) line(root, "مفيش ملاحظات", ui.muted)
        // The icon shows done, reminder, task or note; a due time and a place are added when
        // present.
        for (n in all) buttons(root, (if (n.done) "✅ " else when (n.kind) { "remind" -> "⏰ "; "task" -> "☑️ "; else -> "📝 " }) + n.text +
            (n.dueMs?.let { " · " + SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(it)) } ?: "") + (n.place?.let { " · 📍 $it" } ?: "") to {},
            "✔️" to { db.setNoteDone(n.id, !n.done); show("notes") }, "🗑️" to { db.deleteNote(n.id); show("notes") })
    }

    /** "صوّر": a photo now at this fix; the kind said next (مطب، حفرة…) keeps it as that report. */
    private fun roadShot(): String {
        // Takes a road photo now and waits for the spoken kind to label it.
        val s = DriveService.State
        // begin() returns null when it will not start a new capture, for example while another is
        // in progress; the user is asked to wait.
        val item = capture.begin("road.shot", ProvisionalCapture.Fix(System.currentTimeMillis(), s.lat, s.lng, s.headingDeg,
            s.speedKmh, s.accuracyM, s.altitudeM)) ?: return "استنى ثانية"
        // Makes sure Guard and its camera are set up before snapping.
        Guard.init(this)
        // An empty camera setting becomes null, which leaves the choice to the camera code. The
        // callback is moved to the main thread before touching capture.
        Guard.cam.snap(Prefs(this).roadCam.ifEmpty { null }) { jpg, orientation, err ->
            runOnUiThread { capture.cameraDone(item, jpg, orientation, err); finishShot(item) }
        }
        // Opens a window as long as the capture's lifetime, so "bump" or "pothole" can be said
        // without the wake word.
        awaitingUntil = System.currentTimeMillis() + ProvisionalCapture.TTL_MS
        return "صوّرت. ده مطب ولا حفرة؟"
    }

    private fun shotConfirmed(id: String): String {
        // A capture that expired or was already taken gives null, and the user is told to try
        // again.
        val item = capture.confirm(id, System.currentTimeMillis()) ?: return "الصورة راحت، جرّب تانى"
        // The photo and the spoken kind can arrive in either order. Both paths call finishShot(),
        // and finishIfReady() lets only the call that completes the pair save it.
        finishShot(item)
        // pothole ids give POTHOLE and the others BUMP; ids ending in 1 mark a one-way hazard.
        return mark(if (id.startsWith("road.pothole")) HazardType.POTHOLE else HazardType.BUMP, id.endsWith("1"))
    }

    /**
     * Saves the photo once, when finishIfReady() says both parts are in.
     */
    private fun finishShot(item: ProvisionalCapture.Item) {
        if (!capture.finishIfReady(item, System.currentTimeMillis())) return
        // A failed camera shows its error, or a generic message, and nothing is saved.
        val jpg = item.jpg ?: return toast(item.camError ?: "الكاميرا مش متاحة")
        // Saved under the confirmed kind when one was spoken, otherwise under the capture's own
        // kind.
        Shots.save(this, item.confirmed ?: item.kind, jpg, item.orientation, item.fix)
    }

    // 🎙️ Oscar: الصوت والسمع والأوامر
    private fun voice(root: LinearLayout) {
        // Voice tab: Oscar's voice, lines, listening, wake names, learned words, custom commands
        // and the offline pack.
        val prefs = Prefs(this)
        // Callbacks may come from other threads. The message goes to info, and the tab is redrawn
        // only if the user is still on it.
        fun done(msg: String) = runOnUiThread { info = msg; if (tab == "voice") show("voice") }
        if (info.isNotEmpty()) line(root, info)
        title(root, "🗣️ صوت أوسكار")
        // Shown muted when empty: the default text says only the on-screen voice is used.
        line(root, Oscar.packStatus.ifEmpty { "الصوت اللى على الشاشة بس" }, ui.muted)
        buttons(root, "⬇️ نزّل صوت أوسكار" to { Oscar.downloadPack { done(it) } }, "🔊 جرّب الصوت" to { say(Speaker.testLine()) })
        choose(root, "الصوت", listOf("male", "female"), prefs.oscarVoice, { if (it == "male") "راجل" else "ست" }) {
            // Switching voice also asks Oscar to make sure that voice's bundled lines are in
            // place.
            prefs.oscarVoice = it; Oscar.ensureBundled()
        }
        choose(root, "اللغة", listOf("ar-EG", "en-US"), prefs.voiceLang, { if (it == "ar-EG") "عربى" else "English" }) { prefs.voiceLang = it }
        // Until a line is chosen, the first of Oscar's line ids is selected; with no ids it stays
        // empty.
        if (lineId.isEmpty()) lineId = Oscar.ids().firstOrNull() ?: ""
        choose(root, "جملة أوسكار", Oscar.ids(), lineId) { lineId = it }
        line(root, Oscar.texts(lineId).joinToString(" · "), ui.muted)
        // Prefilled with any custom text already saved for this line in Oscar's language.
        val lineIn = field(root, "جملتك بدلها", prefs.customLine(lineId, Oscar.lang) ?: "")
        // Oscar stores the custom text and reports back through done().
        buttons(root, "💾 سجّل الجملة" to { Oscar.setCustom(lineId, lineIn.text.toString().trim()) { done(it) } })
        title(root, "👂 السمع")
        // Each listening setting restarts the screen listener so it takes effect at once.
        toggle(root, "أوسكار بيسمع «يا أوسكار»", prefs.voiceWake) { prefs.voiceWake = it; relisten() }
        choose(root, "التعرّف على الكلام", listOf(0, 1, 2), prefs.voiceEngine, { listOf("تلقائى", "الشاشة", "من غير نت")[it] }) { prefs.voiceEngine = it; relisten() }
        toggle(root, "فضّل التعرّف من غير نت", prefs.voiceOffline) { prefs.voiceOffline = it; relisten() }
        toggle(root, "صوت الشاشة بس (من غير تسجيلات)", prefs.ttsOnly) { prefs.ttsOnly = it }
        toggle(root, "أوسكار يرد", prefs.oscarReplies) { prefs.oscarReplies = it }
        // Shows up to eight wake names, leaving out those that start with "يا ".
        line(root, "أسماء النداء: " + prefs.wakeNames.filter { !it.startsWith("يا ") }.take(8).joinToString(" · ") + "…")
        val wakeIn = field(root, "اسم نداء")
        // Adding or removing a wake name rebuilds the engine so it is recognised, or dropped, at
        // once.
        buttons(root, "➕ ضيف الاسم" to { prefs.addWake(wakeIn.text.toString().trim()); rebuildEngine(); show("voice") },
            "➖ شيل الاسم" to { prefs.removeWake(wakeIn.text.toString().trim()); rebuildEngine(); show("voice") })
        // One delete button per learned heard→meant pair.
        for ((heard, meant) in prefs.learnedWords()) buttons(root, "🗑️ «$heard» = «$meant»" to { prefs.removeLearned(heard); rebuildEngine(); show("voice") })
        val idIn = field(root, "رقم الأمر (زى road.bump)")
        val phraseIn = field(root, "جملة للأمر")
        // Appends the phrase to the command's list of custom phrases; an id unknown to the catalog
        // is refused.
        buttons(root, "➕ جملة للأمر" to {
            val id = idIn.text.toString().trim()
            if (VoiceCatalog.byId(id) == null) toast("مفيش أمر بالرقم ده") else {
                val m = prefs.customPhrases()
                prefs.setCustomPhrases(m + (id to (m[id].orEmpty() + phraseIn.text.toString().trim()))); rebuildEngine(); show("voice")
            }
        }, "⛔ وقّف/شغّل الأمر" to {
            val id = idIn.text.toString().trim()
            if (VoiceCatalog.byId(id) == null) toast("مفيش أمر بالرقم ده") else {
                // Flips the command between disabled and enabled.
                prefs.disabledCommands = prefs.disabledCommands.let { if (id in it) it - id else it + id }; rebuildEngine(); show("voice")
            }
        })
        prefs.customPhrases().forEach { (id, l) -> line(root, "$id: ${l.joinToString(" · ")}", ui.muted) }
        if (prefs.disabledCommands.isNotEmpty()) line(root, "⛔ " + prefs.disabledCommands.joinToString(" · "), ui.muted)
        title(root, "📦 السمع من غير نت")
        // The offline pack that matches the chosen recognition language.
        val lang = OfflineEars.langOf(prefs.voiceLang)
        val pack = OfflineEars.PACKS.getValue(lang)
        line(root, (if (OfflineEars.installed(this, lang)) "✅ متنزّل" else "مش متنزّل") + " · الحجم ${pack.sizeMb} ميجا · فاضى ${OfflineEars.freeDiskMb(this)} ميجا" +
            (OfflineEars.downloading?.let { "\n${OfflineEars.progress}" } ?: ""))
        // Progress messages go to done(); when the download finishes, listening restarts so the
        // new pack can be used.
        buttons(root, "⬇️ نزّل السمع" to { OfflineEars.download(this, lang, { done(it) }) { _, msg -> relisten(); done(msg) } },
            "🗑️ امسح السمع" to { OfflineEars.remove(this, lang); relisten(); done("اتمسح") })
    }

    // الرحلات والمخالفات والشهر
    private fun trips(root: LinearLayout) {
        // Trips tab: monthly totals, then each trip, then speeding events.
        val db = Db.get(this)
        val trips = db.trips()
        title(root, "📅 الشهور")
        // Scores per month, from scored trips only, keyed by ym().
        val months = DrivingMonths.monthly(trips.filter { it.score != null }.map {
            ScoredTrip(it.startMs, it.distanceM / 1000, it.score!!, it.brakes, it.accels, it.speedingN) }) { ym(it) }
            .associateBy { it.ym }
        // Monthly totals from trips, fill-ups and maintenance dates; each month is joined with its
        // scores by the same ym key.
        for (m in Reports.monthly(trips.map { TripRec(it.startMs, it.distanceM / 1000, it.movingS) }, db.fillRecs(),
                db.maintLog().map { it.doneMs }) { ym(it) }) {
            // The score line is added only for months that have scored trips.
            line(root, "${m.ym}: ${m.trips} رحلة · ${"%.1f".format(Locale.US, m.km)} كم · ${m.drivingMin} دقيقة · " +
                "بنزين ${m.fuelPaid.toInt()} ج (${"%.1f".format(Locale.US, m.liters)} لتر)" + " · صيانة ${m.maintDone}" +
                (months[m.ym]?.let { "\n🎯 متوسط ${it.avgScore} · أحسن ${it.best} · أسوأ ${it.worst} · فرامل ${it.brakes} · سرعة ${it.speedingN}" } ?: ""))
        }
        title(root, "🚗 الرحلات")
        if (trips.isEmpty()) line(root, "مفيش رحلات لسه", ui.muted)
        // One line per trip: start, distance in km, whole moving minutes, top speed, and the score
        // when there is one.
        for (t in trips) line(root, "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(t.startMs))} · " +
            "${"%.1f".format(Locale.US, t.distanceM / 1000)} كم · ${t.movingS / 60} دقيقة · أقصى ${t.maxKmh.toInt()}" +
            (t.score?.let { " · 🎯 $it ${DrivingScore.label(it)}" } ?: ""))
        title(root, "🚨 المخالفات")
        val speeding = db.speeding()
        if (speeding.isEmpty()) line(root, "مفيش مخالفات", ui.muted)
        // One line per speeding event: its top speed, the limit then, and how many seconds it
        // lasted.
        for (v in speeding) line(root, "${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(v.startMs))} · " +
            "${v.maxKmh.toInt()} فى حد ${v.limitKmh} · ${v.durationS} ث")
        // The clear button appears only when there is something to clear.
        if (speeding.isNotEmpty()) buttons(root, "🧹 امسح المخالفات" to { db.clearSpeeding(); show("trips") })
    }

    // شاشة السواقة: السرعة والحد والـGPS والرحلة والتنبيه
    private fun drive(root: LinearLayout) {
        // Drive tab: these views are kept in fields and filled by render(); build() creates them
        // empty.
        banner = ui.text("", 18f, bold = true).apply {
            background = ui.round(ui.surface2); setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
        }
        root.addView(banner, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        val card = ui.card()
        // The speed in large type; "—" until a speed is known.
        speed = ui.text("", 80f, bold = true, gravity = Gravity.CENTER)
        limit = ui.text("", 20f, gravity = Gravity.CENTER)
        card.addView(speed, ui.lp(Ui.MATCH, Ui.WRAP))
        card.addView(ui.text("كم/س", 16f, ui.muted, gravity = Gravity.CENTER), ui.lp(Ui.MATCH, Ui.WRAP))
        card.addView(limit, ui.lp(Ui.MATCH, Ui.WRAP))
        root.addView(card, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        gps = ui.text("", 15f, ui.muted)
        trip = ui.text("", 17f)
        driving = ui.text("", 15f, ui.muted)
        companions = ui.text("", 15f, ui.muted)
        parked = ui.text("", 15f, ui.muted)
        // The five status lines are added in this order, each filled or emptied by render().
        for (t in listOf(gps, trip, driving, companions, parked)) root.addView(t, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        // What Oscar said last, shown only after he has spoken.
        if (said.isNotEmpty()) root.addView(ui.text("🎙️ $said", 15f), ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        // Listens once for a command without the wake word.
        root.addView(ui.button("🎙️ كلّم أوسكار") { listenOnce() }, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        root.addView(ui.button("🗺️ الخريطة", "primary") {
            startActivity(Intent(this, MapActivity::class.java))
        }, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        // Its label is set by render() from whether the service runs; a tap stops or starts
        // driving to match.
        startStop = ui.button("", "danger") {
            if (DriveService.State.running) DriveService.stop(this) else DriveService.start(this)
        }
        root.addView(startStop, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
    }

    // ذاكرة الطريق: التعليم والقائمة والمزامنة
    private fun road(root: LinearLayout) {
        // Road tab: buttons to mark hazards, quick reports, sync status, then every hazard with
        // its actions.
        val s = DriveService.State
        val db = Db.get(this)
        // Six mark buttons, two per row: bump and pothole both ways, then one way, then radar and
        // danger.
        val marks = listOf(HazardType.BUMP to false, HazardType.POTHOLE to false, HazardType.BUMP to true,
            HazardType.POTHOLE to true, HazardType.RADAR to false, HazardType.DANGER to false)
        for (pair in marks.chunked(2)) {
            val row = ui.row()
            // Tapping marks at the current fix, shows the reply as a toast and redraws the tab.
            for ((type, oneway) in pair) row.addView(ui.button("${type.emoji} ${type.ar}" + if (oneway) " (اتجاه واحد)" else "") {
                toast(mark(type, oneway)); show("road")
            }, ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
            root.addView(row, ui.lp(Ui.MATCH, Ui.WRAP))
        }
        val row = ui.row()
        // The hazards ahead are both spoken and kept in roadNote, which the redrawn tab shows.
        row.addView(ui.button("👀 ايه اللى قدامى") { roadNote = ahead().also { Speaker.say(it, kind = SpeechKind.ANSWER) }; show("road") },
            ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
        row.addView(ui.button("🔕 ليه ماتنبهتش") {
            // Lists why alerts were dropped, from NoAlertLog.
            roadNote = NoAlertLog.all().ifEmpty { listOf("مفيش تنبيه اتلغى لسه") }.joinToString("\n"); show("road")
        }, ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
        root.addView(row, ui.lp(Ui.MATCH, Ui.WRAP))
        if (roadNote.isNotEmpty()) root.addView(ui.text(roadNote, 15f), ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        // Whole minutes since the last successful sync, or "not yet" while none has happened.
        val last = HazardSync.lastOkMs.let { if (it == 0L) "لسه" else "من ${(System.currentTimeMillis() - it) / 60_000} دقيقة" }
        root.addView(ui.text("☁️ آخر مزامنة: $last · مستنى رفع ${db.pendingHazards()}" +
            (HazardSync.lastError?.let { "\n$it" } ?: "") + "\n📸 صور مستنية الرفع: ${Shots.pending(this)}", 14f, ui.muted),
            ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        // Set only when the fix has both latitude and longitude.
        val pos = s.lat?.let { lat -> s.lng?.let { lat to it } }
        // With a position, hazards are ordered by RoadTabComparator around it; without one, in the
        // order hazards() returns them.
        val all = db.hazards().let { if (pos == null) it else it.sortedWith(RoadTabComparator(pos)) }
        if (all.isEmpty()) root.addView(ui.text("مفيش حاجة متعلّمة لسه", 15f, ui.muted), ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 6))
        for (h in all) {
            val card = ui.card(10)
            // The distance is shown only when the position is known.
            card.addView(ui.text("${h.type.emoji} ${h.type.ar}" + (pos?.let { " · على ${Geo.distanceM(it.first, it.second, h.lat, h.lng).toInt()} م" } ?: "") +
                " · " + (if (h.oneway) "اتجاه واحد" else "الاتجاهين"), 16f), ui.lp(Ui.MATCH, Ui.WRAP))
            val acts = ui.row()
            acts.addView(ui.button("🗺️", sizeSp = 14f) { showOnMap(h.lat, h.lng, "${h.type.emoji} ${h.type.ar}") }, ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
            acts.addView(ui.button(if (h.oneway) "↔️ الاتجاهين" else "➡️ اتجاه واحد", sizeSp = 14f) {
                // setHazardOneway() returns false when the hazard has no recorded direction; the
                // user is asked to drive past it first.
                if (!db.setHazardOneway(h.id, !h.oneway)) toast("مفيش اتجاه متسجّل للحاجة دى — عدّى عليها الأول")
                else edited(h.lat, h.lng)
                show("road")
            }, ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
            // Deleting also calls edited() so that the change is synced.
            acts.addView(ui.button("🗑️ امسح", "danger", 14f) { db.deleteHazard(h.id); edited(h.lat, h.lng); show("road") },
                ui.lp(0, Ui.WRAP, 1f, marginDp = 2))
            card.addView(acts, ui.lp(Ui.MATCH, Ui.WRAP))
            root.addView(card, ui.lp(Ui.MATCH, Ui.WRAP, marginDp = 4))
        }
    }

    /** Marks a hazard at the current fix, as the road buttons and the voice do; gives the reply. */
    fun mark(type: HazardType, oneway: Boolean = false): String {
        // Needs a fix. One-way marks also need a heading, because the direction is stored with the
        // hazard.
        val s = DriveService.State
        val lat = s.lat; val lng = s.lng
        if (lat == null || lng == null) return "مفيش مكان لسه — استنى الـGPS"
        if (oneway && s.headingDeg == null) return "مش عارف اتجاهك — اتحرك شوية وجرّب تانى"
        val db = Db.get(this)
        // A hazard that RoadMemory counts as a duplicate of one already nearby is not added twice.
        RoadMemory.duplicateOf(db.hazards(), type, lat, lng)?.let { return "${type.ar} متسجّل هنا قبل كده" }
        // Stored with the heading, accuracy and altitude of the current fix.
        db.addHazard(type, lat, lng, s.headingDeg, s.accuracyM, s.altitudeM, oneway = oneway)
        edited(lat, lng)
        return "✅ اتسجّل ${type.ar}"
    }

    /**
     * Records where and when the road memory was last changed, flags the service's hazard list for
     * reloading, and schedules a sync.
     */
    private fun edited(lat: Double, lng: Double) {
        val s = DriveService.State
        s.markedLat = lat; s.markedLng = lng; s.markedAt = System.currentTimeMillis()
        s.hazardsDirty = true
        HazardSync.syncSoon(this)
    }

    /** The hazards in range ahead of the heading, nearest first, as one line each. */
    fun ahead(): String {
        // Reads the current fix and heading from the service state.
        val s = DriveService.State
        val lat = s.lat ?: return "مفيش مكان لسه"
        val lng = s.lng ?: return "مفيش مكان لسه"
        val heading = s.headingDeg
        // Keeps hazards within FAR_M. With a heading, it also keeps only those whose bearing is
        // within AHEAD_DEG of it; with no heading, any hazard in range counts.
        val list: List<Pair<Hazard, Double>> = Db.get(this).hazards().map { it to Geo.distanceM(lat, lng, it.lat, it.lng) }
            .filter { (h, d) -> d <= RoadMemory.FAR_M &&
                (heading == null || Geo.angleDiff(heading, Geo.bearingDeg(lat, lng, h.lat, h.lng)) <= RoadMemory.AHEAD_DEG) }
            .sortedWith(RoadAheadComparator())
        // One warning line per hazard; an empty list says the road ahead is clear.
        return if (list.isEmpty()) "الطريق قدامك فاضى" else list.joinToString("\n") { RoadMemory.warning(it.first, it.second) }
    }

    /**
     * Opens MapActivity centred on the point with a label.
     */
    fun showOnMap(lat: Double, lng: Double, label: String) =
        startActivity(Intent(this, MapActivity::class.java).putExtra("lat", lat).putExtra("lng", lng).putExtra("label", label))

    /**
     * Called from build() and by the service's publish through State.listener.
     */
    private fun render() {
        val s = DriveService.State
        // A night flag that differs from the one the Ui was built with rebuilds everything.
        // build() makes its Ui from the current flag, so the render() it calls passes this check.
        if (s.night != ui.night) { build(); return }
        // Only the drive tab has live views to update.
        if (tab != "drive") return
        banner.text = s.banner ?: ""
        // The banner is hidden entirely when there is none.
        banner.visibility = if (s.banner == null) View.GONE else View.VISIBLE
        speed.text = s.speedKmh?.let { "${it.toInt()}" } ?: "—"
        // Over the limit, both the speed and the limit line turn to the warning colour.
        speed.setTextColor(if (s.over) ui.bad else ui.ink)
        limit.text = "الحد ${s.limitKmh}" + if (s.over) " · ⚠️ فوق الحد" else ""
        limit.setTextColor(if (s.over) ui.bad else ui.muted)
        // Checked in order: service stopped, GPS off, searching, approximate network fix, then a
        // full GPS fix with satellites and accuracy when known.
        gps.text = when {
            !s.running -> "السواقة واقفة"
            !s.gpsEnabled -> "📡 الـGPS مقفول — افتحه من إعدادات الشاشة"
            s.speedKmh == null && !s.approx -> "📡 بيدوّر على GPS…"
            s.approx -> "📡 مكان تقريبى من الشبكة" + (s.accuracyM?.let { " ±${it.toInt()} م" } ?: "")
            else -> "📡 GPS شغّال" + (if (s.satsUsed > 0) " · ${s.satsUsed} قمر" else "") +
                (s.accuracyM?.let { " · دقة ${it.toInt()} م" } ?: "")
        }
        // Trip distance, moving time and average speed while a trip is active.
        trip.text = if (s.tripActive) "🚗 الرحلة ${"%.1f".format(Locale.US, s.tripKm)} كم · " +
            "${TimerVoice.clock(s.tripMovingS * 1000)} · متوسط ${s.tripAvgKmh.toInt()} كم/س"
            else "🚗 مفيش رحلة شغّالة"
        // The driving time is shown only once it is above zero minutes.
        driving.text = if (s.drivingMin > 0) "⏱️ سايق بقالك ${s.drivingMin} دقيقة" else ""
        // With companion phones, a line of GPS sources comes first, then one line each with trust
        // mark, accuracy and distance.
        companions.text = if (s.companions.isEmpty()) "" else (listOf(s.gpsSources) + s.companions.map {
            "📱 ${it.label}" + (if (it.trusted) " ✓" else "") + " · ±${it.accM.toInt()} م" +
                (it.distM?.let { d -> " · على ${d.toInt()} م" } ?: "")
        }).joinToString("\n")
        // بعد الرحلة: آخر مكان اتركنت فيه العربية
        parked.text = if (s.tripActive) "" else Db.get(this).parkings().firstOrNull()?.let {
            // Shown only between trips: the latest parking with its age in whole minutes.
            val min = (System.currentTimeMillis() - it.timeMs) / 60_000
            "🅿️ " + Parking.label(it.spot(), if (min < 1) "دلوقتى" else "من $min دقيقة")
        } ?: ""
        // The start/stop label follows whether the service is running.
        startStop.text = if (s.running) "⏹ وقّف السواقة" else "▶️ ابدأ السواقة"
    }

    /**
     * On each return to the front, the activity re-registers as a listener, reloads the voice
     * engine and starts listening.
     */
    override fun onResume() {
        super.onResume()
        // Counted first, so restartEars() and ScreenEars see that a screen is showing. onPause()
        // takes it back off.
        DriveService.State.screens++
        DriveService.State.listener = { render() }
        // HazardSync and Guard call from other threads, so each redraw is moved to the main thread
        // and happens only on its own tab.
        HazardSync.listener = { runOnUiThread { if (tab == "road") show("road") } }
        Guard.listener = { runOnUiThread { if (tab == "security") show("security") } }
        // Picks up any voice setting changed while the activity was away.
        rebuildEngine()
        // ScreenEars hands finished speech to heard(); partial results are not used here.
        ScreenEars.sink = { heard(it) }
        ScreenEars.partialSink = null
        // Overwrites ears with a new listener; onPause() stops the old one, so none is left
        // running.
        ears = ScreenEars.start(this)
        // Brings the drive values up to date without waiting for the service.
        render()
    }

    /**
     * Detaches every listener and stops listening before the screen stops being counted, so no
     * callback reaches a paused activity.
     */
    override fun onPause() {
        DriveService.State.listener = null
        HazardSync.listener = null
        Guard.listener = null
        ScreenEars.stop(this, ears); ears = null
        DriveService.State.screens--
        super.onPause()
    }

    /**
     * Request codes, and the tab list shared by the tab strip and by the app.open command.
     */
    companion object {
        /**
         * Sent with the permission request; onRequestPermissionsResult does not check it.
         */
        private const val REQ_PERMS = 1
        /**
         * Result of the map picker for a new place; onActivityResult saves it under pickName.
         */
        private const val REQ_PICK = 2
        /**
         * Result of the vCard document picker.
         */
        private const val REQ_VCARD = 3
        /**
         * The order here is the order of the tab buttons. The labels also serve app.open, which
         * matches a spoken word against each label's words.
         */
        val TABS = listOf("drive" to "🚗 السواقة", "road" to "🛣️ الطريق", "car" to "🔧 العربية",
            "parking" to "🅿️ الركنة", "trips" to "📊 الرحلات", "security" to "🔐 الأمان", "settings" to "⚙️ الإعدادات",
            "voice" to "🎙️ Oscar", "places" to "📍 الأماكن", "contacts" to "👥 الأسماء", "notes" to "📝 الملاحظات")
    }
}
