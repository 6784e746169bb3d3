/*
 * Wraps one private SharedPreferences file in typed properties and helpers: each getter reads its
 * key with a fixed default, and each setter writes through an asynchronous apply. Composite values
 * are encoded by hand. Doubles are stored as raw Long bits, lists and maps as JSON text or string
 * sets, and dismissed spots as semicolon-separated text. The odometer and wake-name settings
 * convert older keys on first read and write the newer layout back. Both monthly usage counters
 * keep a stored month tag, so the count starts over whenever the caller passes a different month
 * string.
 */
package com.elrevia.oscardrive

import android.content.Context
import com.elrevia.oscardrive.logic.ParkSpot
import com.elrevia.oscardrive.logic.RoadMemory
import java.util.UUID

/** Central settings store. */
class Prefs(context: Context) {
    /**
     * Uses the application context, so a long-lived Prefs does not hold on to an Activity.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("oscardrive", Context.MODE_PRIVATE)

    /**
     * Only the setter clamps to LIMIT_MIN..LIMIT_MAX, so writing 250 stores 200 and writing 5
     * stores 20; the default of 90 is returned as is.
     */
    var limit: Int
        get() = sp.getInt("limit", 90)
        set(v) { sp.edit().putInt("limit", v.coerceIn(LIMIT_MIN, LIMIT_MAX)).apply() }

    /**
     * Stored without any range check, unlike limit and bumpWarnM.
     */
    var breakMin: Int
        get() = sp.getInt("break_min", 120)
        set(v) { sp.edit().putInt("break_min", v).apply() }

    var speedAlerts: Boolean
        get() = sp.getBoolean("speed_alerts", true)
        set(v) { sp.edit().putBoolean("speed_alerts", v).apply() }

    // Inbox messages already seen.
    var inboxSeen: String
        get() = sp.getString("inbox_seen", "") ?: ""
        set(v) { sp.edit().putString("inbox_seen", v).apply() }

    // Cloud hazard sharing. Default ON.
    var cloudHazards: Boolean
        get() = sp.getBoolean("cloud_hazards", true)
        set(v) { sp.edit().putBoolean("cloud_hazards", v).apply() }

    // Measure distance with the phone's own GPS. Default ON.
    var useCompanionGps: Boolean
        get() = sp.getBoolean("use_companion_gps", true)
        set(v) { sp.edit().putBoolean("use_companion_gps", v).apply() }

    // Speed bump pre-warning distance in metres (30..1000, default 100).
    var bumpWarnM: Int
        get() = sp.getInt("bump_warn_m", RoadMemory.DEFAULT_BUMP_WARN_M)
        set(v) { sp.edit().putInt("bump_warn_m", v.coerceIn(30, 1000)).apply() }

    var quietSlow: Boolean
        get() = sp.getBoolean("quiet_slow", false)
        set(v) { sp.edit().putBoolean("quiet_slow", v).apply() }

    /** Alerts for reported hazards. Default ON. */
    var hazardAlerts: Boolean
        get() = sp.getBoolean("hazard_alerts", true)
        set(v) { sp.edit().putBoolean("hazard_alerts", v).apply() }

    /** Automatic phone snapshots. Default ON. */
    var autoShots: Boolean
        get() = sp.getBoolean("auto_shots", true)
        set(v) { sp.edit().putBoolean("auto_shots", v).apply() }

    /**
     * Optional: the external road camera app. Empty = none.
     */
    var roadCam: String
        get() = sp.getString("road_cam", "") ?: ""
        set(v) { sp.edit().putString("road_cam", v).apply() }

    /** Theme setting. */
    var theme: Int
        get() = sp.getInt("theme", 0)
        set(v) { sp.edit().putInt("theme", v).apply() }

    // Autonomous mode, on by default.
    var autoStart: Boolean
        get() = sp.getBoolean("auto_start", true)
        set(v) { sp.edit().putBoolean("auto_start", v).apply() }
    /** Save the parking spot automatically. */
    var autoPark: Boolean
        get() = sp.getBoolean("auto_park", true)
        set(v) { sp.edit().putBoolean("auto_park", v).apply() }
    /** Auto-calibrate the odometer. */
    var autoOdo: Boolean
        get() = sp.getBoolean("auto_odo", true)
        set(v) { sp.edit().putBoolean("auto_odo", v).apply() }
    // Emergency contact for SOS. Stored locally, trimmed.
    var emergencyName: String
        get() = sp.getString("sos_name", "") ?: ""
        set(v) { sp.edit().putString("sos_name", v.trim()).apply() }
    /**
     * Trimmed on write like emergencyName, so the getter never returns surrounding spaces for
     * values set through this property.
     */
    var emergencyPhone: String
        get() = sp.getString("sos_phone", "") ?: ""
        set(v) { sp.edit().putString("sos_phone", v.trim()).apply() }

    /** Calibrated odometer + live GPS accumulation since the calibration. */
    var odo: com.elrevia.oscardrive.logic.Odometer
        get() {
            // The presence of odo_cal decides the layout; without it, the old float key "odo" is
            // the only source of a reading.
            if (!sp.contains("odo_cal")) {
                // Migrate the legacy single-km key: no GPS history, so it
                // becomes the calibration baseline (same displayed number).
                val legacy = sp.getFloat("odo", 0f).toDouble()
                // A positive legacy reading gets calibratedAtMs 1 instead of 0, which keeps it
                // apart from a never-set odometer. The GPS fields take the Odometer constructor
                // defaults.
                return com.elrevia.oscardrive.logic.Odometer(
                    calibratedKm = legacy,
                    calibratedAtMs = if (legacy > 0) 1L else 0L)
            }
            // All three distances are rebuilt from raw Long bits, so they keep full double
            // precision, unlike the float keys.
            return com.elrevia.oscardrive.logic.Odometer(
                calibratedKm = readDouble("odo_cal"),
                calibratedAtMs = sp.getLong("odo_cal_at", 0L),
                gpsSinceCalKm = readDouble("odo_gps_since"),
                gpsTotalKm = readDouble("odo_gps_total"))
        }
        set(o) {
            // All five keys go into one editor and land together. The float copy under "odo" keeps
            // only about seven significant digits of currentKm.
            sp.edit()
                .putLong("odo_cal", o.calibratedKm.toRawBits())
                .putLong("odo_cal_at", o.calibratedAtMs)
                .putLong("odo_gps_since", o.gpsSinceCalKm.toRawBits())
                .putLong("odo_gps_total", o.gpsTotalKm.toRawBits())
                // Keep the legacy key in step.
                .putFloat("odo", o.currentKm.toFloat())
                .apply()
        }
    /**
     * The default is the bit pattern of 0.0, so a missing key reads back as 0.0 rather than as a
     * garbage value.
     */
    private fun readDouble(k: String) =
        Double.fromBits(sp.getLong(k, 0.0.toRawBits()))
    /** Back-compat convenience: set NOW = value. */
    var odoKm: Double
        get() = odo.currentKm
        set(v) { odo = odo.calibrate(v.coerceAtLeast(0.0), System.currentTimeMillis()) }
    /**
     * A read-modify-write of the whole odometer: it loads it from storage, passes it through
     * addGps, and stores the returned value.
     */
    fun addOdoGps(km: Double) { odo = odo.addGps(km) }
    /** Remember the last phone fix. */
    fun saveLastFix(lat: Double, lng: Double, acc: Float?, t: Long) {
        // A null accuracy is written as -1f, because a float preference cannot hold null; lastFix
        // turns any negative value back into null.
        sp.edit()
            .putLong("fix_lat", lat.toRawBits())
            .putLong("fix_lng", lng.toRawBits())
            .putFloat("fix_acc", acc ?: -1f)
            .putLong("fix_t", t)
            .apply()
    }
    /**
     * A fix counts as present only when its stored time is positive, so a never-saved fix (time 0)
     * yields null.
     */
    fun lastFix(): ParkSpot? {
        val t = sp.getLong("fix_t", 0L)
        if (t <= 0) return null
        val acc = sp.getFloat("fix_acc", -1f)
        // odoKm is the odometer at the moment lastFix is called, truncated to an Int, so
        // 12345.9 becomes 12345; zero becomes null.
        return ParkSpot(
            lat = readDouble("fix_lat"),
            lng = readDouble("fix_lng"),
            timeMs = t,
            accuracyM = if (acc < 0) null else acc,
            // odometer at that point, when known.
            odoKm = odoKm.toInt().takeIf { it > 0 })
    }
    /** Recorded fuel price history. */
    fun fuelPrices(): List<com.elrevia.oscardrive.logic.PricePoint> {
        // Malformed stored JSON falls back to an empty array instead of throwing, so the caller
        // gets an empty list.
        val arr = try { org.json.JSONArray(sp.getString("fuel_prices", "[]")) }
                  catch (_: Exception) { org.json.JSONArray() }
        // Entries that are not objects, or whose "g" is rejected by Grade.of, are dropped. A
        // missing "t" reads as 0 through optLong, and a missing "p" reads as NaN through
        // optDouble.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                com.elrevia.oscardrive.logic.Grade.of(o.optString("g"))
                    ?.let { g -> com.elrevia.oscardrive.logic.PricePoint(
                        g, o.optLong("t"), o.optDouble("p")) }
            }
        }
    }
    /** Record a fuel price; the timestamp defaults to now. */
    fun addFuelPrice(g: com.elrevia.oscardrive.logic.Grade,
                     perLiter: Double, t: Long = System.currentTimeMillis()) {
        // With the same fallback, unreadable stored text makes the new price the only entry, and
        // the old text is overwritten.
        val arr = try { org.json.JSONArray(sp.getString("fuel_prices", "[]")) }
                  catch (_: Exception) { org.json.JSONArray() }
        // Writes the same "g", "t" and "p" keys that fuelPrices reads; the entry only comes back
        // if Grade.of accepts g.key.
        arr.put(org.json.JSONObject().put("g", g.key).put("t", t).put("p", perLiter))
        sp.edit().putString("fuel_prices", arr.toString()).apply()
    }
    /** Selected fuel grade key. */
    var fuelGrade: String
        get() = sp.getString("fuel_grade", "92") ?: "92"
        set(v) { sp.edit().putString("fuel_grade", v).apply() }
    // Tank size in litres (0 = not set).
    var tankL: Double
        get() = sp.getFloat("tank_l", 0f).toDouble()
        set(v) { sp.edit().putFloat("tank_l", v.toFloat()).apply() }
    // Provisional rate estimate.
    var provisionalRate: Double
        get() = sp.getFloat("rate_est", 8.0f).toDouble()
        set(v) { sp.edit().putFloat("rate_est", v.toFloat()).apply() }
    // Switch for the trip score (default ON).
    var tripScore: Boolean
        get() = sp.getBoolean("trip_score", true)
        set(v) { sp.edit().putBoolean("trip_score", v).apply() }
    // Google Places API switch, OFF by default, with a monthly usage cap.
    var placesApiOn: Boolean
        get() = sp.getBoolean("places_api", false)
        set(v) { sp.edit().putBoolean("places_api", v).apply() }
    /**
     * The setter clamps to 0..2000, so writing 5000 stores 2000.
     */
    var placesCap: Int
        get() = sp.getInt("places_cap", 100)
        set(v) { sp.edit().putInt("places_cap", v.coerceIn(0, 2000)).apply() }
    /**
     * The month is compared as an exact string, so any format works as long as callers use it
     * consistently. A different month reads as 0 uses.
     */
    fun placesUsedThisMonth(month: String): Int =
        if (sp.getString("places_month", "") == month) sp.getInt("places_count", 0) else 0
    fun countPlaces(month: String) {
        // On the first call in a new month, placesUsedThisMonth returns 0, so the count becomes 1
        // and the stored month tag is replaced. Later calls in that month go 2, 3 and so on.
        sp.edit().putString("places_month", month)
            .putInt("places_count", placesUsedThisMonth(month) + 1).apply()
    }

    // Dismissed spots. Rounded coords, bounded to the last 50.
    fun dismissedSpots(): List<Pair<Double, Double>> =
        (sp.getString("spots_off", "") ?: "").split(';').mapNotNull { t ->
            val p = t.split(',')
            // Any token that is not exactly two parseable numbers is dropped; an empty stored
            // string splits into one empty token and yields an empty list.
            if (p.size == 2) p[0].toDoubleOrNull()?.let { la ->
                p[1].toDoubleOrNull()?.let { lo -> la to lo } } else null
        }
    fun dismissSpot(lat: Double, lng: Double) {
        // Appends the new spot and then keeps the newest 50. Duplicates are not merged, so
        // dismissing the same spot twice uses two slots.
        val list = (dismissedSpots() + (lat to lng)).takeLast(50)
        sp.edit().putString("spots_off", list.joinToString(";") {
            java.util.Locale.US.let { l -> String.format(l, "%.5f,%.5f", it.first, it.second) } }).apply()
    }

    var readNotifs: Boolean
        get() = sp.getBoolean("read_notifs", false)
        set(v) { sp.edit().putBoolean("read_notifs", v).apply() }
    // Maintenance schedule by km milestones. OFF by default.
    var warrantyOn: Boolean
        get() = sp.getBoolean("warranty_on", false)
        set(v) { sp.edit().putBoolean("warranty_on", v).apply() }
    /**
     * The getter drops non-numeric items and sorts the rest. The setter removes duplicates and
     * sorts before storing strings, so [10000, 5000, 10000] is stored as ["5000","10000"].
     */
    var warrantyKm: List<Int>
        get() = jsonList(sp.getString("warranty_km", null))
            ?.mapNotNull { it.toIntOrNull() }?.sorted() ?: emptyList()
        set(v) { sp.edit().putString("warranty_km",
            org.json.JSONArray(v.distinct().sorted().map { "$it" }).toString()).apply() }
    /**
     * Kept as a string set, so there is no order; items that are not numbers are ignored on read.
     */
    var warrantyDone: Set<Int>
        get() = sp.getStringSet("warranty_done", emptySet())
            ?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        set(v) { sp.edit().putStringSet("warranty_done", v.map { "$it" }.toSet()).apply() }

    // Last good position.
    var lastLat: Double
        get() = sp.getFloat("last_lat", 0f).toDouble()
        set(v) { sp.edit().putFloat("last_lat", v.toFloat()).apply() }
    /**
     * Stored as a Float, like lastLat, so coordinates lose precision compared with the raw-bits
     * fix_lat and fix_lng keys.
     */
    var lastLng: Double
        get() = sp.getFloat("last_lng", 0f).toDouble()
        set(v) { sp.edit().putFloat("last_lng", v.toFloat()).apply() }

    // Floating bubble shortcut. ON by default.
    var backBubble: Boolean
        get() = sp.getBoolean("back_bubble", true)
        set(v) { sp.edit().putBoolean("back_bubble", v).apply() }

    var navMode: Int
        get() = sp.getInt("nav_mode", 0)
        set(v) { sp.edit().putInt("nav_mode", v).apply() }
    fun navUsedThisMonth(month: String): Int =
        if (sp.getString("nav_month", "") == month) sp.getInt("nav_count", 0) else 0
    /**
     * Follows the same month-tag reset as countPlaces, using separate nav_month and nav_count
     * keys.
     */
    fun countNav(month: String) {
        sp.edit().putString("nav_month", month).putInt("nav_count", navUsedThisMonth(month) + 1).apply()
    }

    // Security features. OFF by default.
    var securityOn: Boolean
        get() = sp.getBoolean("sec_on", false)
        set(v) { sp.edit().putBoolean("sec_on", v).apply() }
    /**
     * Writing null stores a null string, which SharedPreferences treats as removing the key, so
     * the getter then returns null.
     */
    var deviceToken: String?
        get() = sp.getString("sec_token", null)
        set(v) { sp.edit().putString("sec_token", v).apply() }
    // Armed state.
    var armed: Boolean
        get() = sp.getBoolean("sec_armed", false)
        set(v) { sp.edit().putBoolean("sec_armed", v).apply() }
    var armedVer: Int
        get() = sp.getInt("sec_armed_ver", 0)
        set(v) { sp.edit().putInt("sec_armed_ver", v).apply() }
    var armPending: Boolean
        get() = sp.getBoolean("sec_arm_pending", false)
        set(v) { sp.edit().putBoolean("sec_arm_pending", v).apply() }
    /**
     * Like deviceToken, assigning null clears the stored hash.
     */
    var pinHash: String?
        get() = sp.getString("sec_pin", null)
        set(v) { sp.edit().putString("sec_pin", v).apply() }
    // Generated once on first use, then kept.
    val pinSalt: String
        get() = sp.getString("sec_salt", null) ?: UUID.randomUUID().toString().also {
            // Saved on the first read; apply updates the in-memory map at once, so every later
            // read in this process returns the same salt.
            sp.edit().putString("sec_salt", it).apply()
        }
    // Record during an alarm. ON by default.
    var recordOnAlarm: Boolean
        get() = sp.getBoolean("sec_rec_alarm", true)
        set(v) { sp.edit().putBoolean("sec_rec_alarm", v).apply() }
    // Time of the last sync.
    var lastSyncMs: Long
        get() = sp.getLong("sec_last_sync", 0L)
        set(v) { sp.edit().putLong("sec_last_sync", v).apply() }
    // Optional car name.
    var carName: String
        get() = sp.getString("sec_car_name", "") ?: ""
        set(v) { sp.edit().putString("sec_car_name", v).apply() }
    // Voice language. "ar-EG" by default.
    var voiceLang: String
        get() = sp.getString("v_lang", "ar-EG") ?: "ar-EG"
        set(v) { sp.edit().putString("v_lang", v).apply() }
    var voiceWake: Boolean
        get() = sp.getBoolean("v_wake", true)
        set(v) { sp.edit().putBoolean("v_wake", v).apply() }
    var micAsked: Boolean
        get() = sp.getBoolean("v_mic_asked", false)
        set(v) { sp.edit().putBoolean("v_mic_asked", v).apply() }
    var voiceEngine: Int
        get() = sp.getInt("v_engine", 0)
        set(v) { sp.edit().putInt("v_engine", v).apply() }
    var voiceOffline: Boolean
        get() = sp.getBoolean("v_offline", true)
        set(v) { sp.edit().putBoolean("v_offline", v).apply() }
    /**
     * Computed on every read from DEFAULT_WAKE plus the stored added and removed lists, so only
     * the differences from the default list are persisted.
     */
    val wakeNames: List<String>
        get() {
            val c = wakeNameChanges()
            return com.elrevia.oscardrive.logic.WakeNameSettings
                .effective(com.elrevia.oscardrive.logic.VoiceCatalog
                    .DEFAULT_WAKE, c.added, c.removed)
        }
    /**
     * Loads the current differences, lets WakeNameSettings.add produce new ones, and persists that
     * result as is.
     */
    fun addWake(name: String) {
        val c = wakeNameChanges()
        saveWakeNameChanges(com.elrevia.oscardrive.logic
            .WakeNameSettings.add(com.elrevia.oscardrive.logic
            .VoiceCatalog.DEFAULT_WAKE, c.added, c.removed, name))
    }
    /**
     * Mirrors addWake, passing the name to WakeNameSettings.remove instead.
     */
    fun removeWake(name: String) {
        val c = wakeNameChanges(); saveWakeNameChanges(com
            .elrevia.oscardrive.logic.WakeNameSettings.remove(com
            .elrevia.oscardrive.logic.VoiceCatalog.DEFAULT_WAKE,
            c.added, c.removed, name))
    }
    private fun wakeNameChanges(): com.elrevia.oscardrive.logic
        .WakeNameChanges {
        // Converts the old full list only when the newer key is absent and the old one exists.
        // saveWakeNameChanges then deletes v_wake_names, so the conversion runs once.
        if (!sp.contains("v_wake_added") && sp.contains("v_wake_names")) {
            val legacy = com.elrevia.oscardrive.logic.WakeNameSettings
                .migrate(com.elrevia.oscardrive.logic.VoiceCatalog
                .DEFAULT_WAKE, jsonList(sp.getString(
                    "v_wake_names", null)) ?: emptyList())
            saveWakeNameChanges(legacy); return legacy
        }
        // A missing or unreadable list becomes empty, so a fresh install starts with no added or
        // removed names.
        return com.elrevia.oscardrive.logic.WakeNameChanges(
            jsonList(sp.getString("v_wake_added", "[]")) ?: emptyList(),
            jsonList(sp.getString("v_wake_removed", "[]")) ?: emptyList())
    }
    /**
     * Removes the old v_wake_names key in the same edit that writes both new keys.
     */
    private fun saveWakeNameChanges(c: com.elrevia.oscardrive
        .logic.WakeNameChanges) = sp.edit()
        .putString("v_wake_added", org.json.JSONArray(c.added).toString())
        .putString("v_wake_removed", org.json.JSONArray(c.removed)
            .toString()).remove("v_wake_names").apply()
    fun customPhrases(): Map<String, List<String>> {
        val o = try { org.json.JSONObject(sp.getString("v_custom", "{}") ?: "{}") }
                catch (_: Exception) { org.json.JSONObject() }
        // Each value goes through jsonList; a key whose value is not an array maps to an empty
        // list.
        return o.keys().asSequence().associateWith { k ->
            jsonList(o.optJSONArray(k)?.toString()) ?: emptyList() }
    }
    fun setCustomPhrases(m: Map<String, List<String>>) {
        val o = org.json.JSONObject()
        // Lists that are empty are left out, so giving a key an empty list deletes it. The whole
        // stored object is replaced, not merged.
        m.forEach { (k, v) ->
            if (v.isNotEmpty()) o.put(k, org.json.JSONArray(v))
        }
        sp.edit().putString("v_custom", o.toString()).apply()
    }
    /** Learned words: transcript word → known phrase, non-blank only. */
    fun learnedWords(): Map<String, String> {
        // Unreadable JSON gives an empty map; entries with blank values are filtered out after
        // loading.
        val o = try { org.json.JSONObject(sp.getString("v_learned", "{}") ?: "{}") }
                catch (_: Exception) { org.json.JSONObject() }
        return o.keys().asSequence().associateWith { o.optString(it) }
            .filterValues { it.isNotBlank() }
    }
    fun addLearned(m: Map<String, String>) {
        // Merges into the current map: blank words or phrases, and a word that maps to itself, are
        // skipped, and an existing word is overwritten.
        val o = org.json.JSONObject(learnedWords())
        m.forEach { (word, phrase) -> if (word.isNotBlank() && phrase.isNotBlank() &&
            word != phrase) o.put(word, phrase) }
        sp.edit().putString("v_learned", o.toString()).apply()
    }
    fun removeLearned(k: String) {
        // Removing a key that is not present leaves the map unchanged, but the map is still
        // rewritten.
        val o = org.json.JSONObject(learnedWords()); o.remove(k)
        sp.edit().putString("v_learned", o.toString()).apply()
    }
    /**
     * The stored set is returned directly, without a copy.
     */
    var disabledCommands: Set<String>
        get() = sp.getStringSet("v_off", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("v_off", v).apply() }
    // Voiced replies from the assistant. Default ON.
    var oscarReplies: Boolean
        get() = sp.getBoolean("o_replies", true)
        set(v) { sp.edit().putBoolean("o_replies", v).apply() }
    // TTS-only output toggle. Default OFF.
    var ttsOnly: Boolean
        get() = sp.getBoolean("tts_only", false)
        set(v) { sp.edit().putBoolean("tts_only", v).apply() }
    // Assistant voice, "male" by default.
    var oscarVoice: String
        get() = sp.getString("o_voice", "male") ?: "male"
        set(v) { sp.edit().putString("o_voice", v).apply() }
    // Custom voice files per voice, stored as a JSON object.
    fun voiceFiles(voice: String): org.json.JSONObject =
        try { org.json.JSONObject(sp.getString("o_files_" + voice, "{}") ?: "{}") }
        catch (_: Exception) { org.json.JSONObject() }
    fun setVoiceFiles(voice: String, m: org.json.JSONObject) =
        sp.edit().putString("o_files_" + voice, m.toString()).apply()
    // Custom text line per id and language; null removes it.
    fun customLine(id: String, lang: String): String? =
        sp.getString("o_line_" + lang + "_" + id, null)
    fun setCustomLine(id: String, lang: String, text: String?) {
        // A null text removes the key. Keys combine the language and the id, so each language
        // keeps its own line per id.
        sp.edit().apply {
            if (text == null) remove("o_line_" + lang + "_" + id)
            else putString("o_line_" + lang + "_" + id, text)
        }.apply()
    }

    private fun jsonList(s: String?): List<String>? {
        if (s == null) return null
        // Any parse failure makes the whole result null rather than partial; callers turn null
        // into an empty list.
        return try { val a = org.json.JSONArray(s); (0 until a.length()).map { a.getString(it) } }
        catch (_: Exception) { null }
    }

    /**
     * Bounds used only by the limit setter's clamp.
     */
    companion object {
        const val LIMIT_MIN = 20
        const val LIMIT_MAX = 200
    }
}
