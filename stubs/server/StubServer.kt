// Stand-in for the app's own server and the outside services it calls (see README): a JDK HttpServer on
// this machine with its state in memory. Paths are the ones the app uses; Routing sends its hosts here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    /** One car per registered device; phones join a car later, and relink moves a device onto another car. */
    class Car {
        val phones = mutableListOf<Phone>()
        var name = ""
        var linked = false
        var armed = false
        var armedVer = 0
        var report: JSONObject? = null
        val track = LinkedHashMap<Long, JSONObject>()
        val events = LinkedHashMap<String, JSONObject>()
        val clips = LinkedHashMap<String, JSONObject>()
        val inbox = LinkedHashMap<String, JSONObject>()
        /** Codes by use ("claim", "pair", "relink") with the time they lapse. */
        val codes = HashMap<String, Pair<String, Long>>()
    }
    class Phone(val id: Long, val label: String) {
        var fix: JSONObject? = null
        var atMs = 0L
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val cars = mutableMapOf<String, Car>()
    /** Joined phones by their token. */
    private val phones = mutableMapOf<String, Pair<Car, Phone>>()
    private var nextPhoneId = 1L
    /** Codes count up from 100001, so a scripted run knows them. */
    private var codesIssued = 0
    /** The hazards every car shares, by uuid; a deleted one stays as a tombstone. Who sent it is not kept. */
    private val pool = LinkedHashMap<String, JSONObject>()
    /** Road shots by uuid: their meta and the decoded JPEG's size. */
    private val shots = LinkedHashMap<String, JSONObject>()
    /** Requests being answered right now, so the run can wait for the app's network work. */
    val busy = AtomicInteger()
    val address: String get() = "${server.address.hostString}:${server.address.port}"

    fun start(): StubServer {
        server.createContext("/") { ex ->
            busy.incrementAndGet()
            try {
                val body = ex.requestBody.bufferedReader().readText()
                val bin = synchronized(this) { files(ex, body) }
                if (bin != null) {
                    ex.sendResponseHeaders(bin.first, if (bin.second.isEmpty()) -1 else bin.second.size.toLong())
                    if (bin.second.isNotEmpty()) ex.responseBody.use { it.write(bin.second) }
                    return@createContext
                }
                val (code, reply) = try {
                    if (body.length > MAX_BODY) 413 to JSONObject().put("error", "too large")
                    else synchronized(this) { route(ex, if (body.isBlank()) JSONObject() else JSONObject(body)) }
                } catch (e: org.json.JSONException) { 400 to JSONObject().put("error", "bad json")
                } catch (e: IllegalArgumentException) { 400 to JSONObject().put("error", "bad body") }
                val bytes = reply.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            } finally {
                busy.decrementAndGet()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        if (path == "/api/car/register") {
            val token = UUID.randomUUID().toString()
            cars[token] = Car()
            return 200 to JSONObject().put("token", token)
        }
        if (path.startsWith("/api/car/")) {
            val car = cars[token(ex)]
                ?: return 401 to JSONObject().put("error", "unknown token")
            return when (path.removePrefix("/api/car/")) {
                "companions" -> 200 to companions(car)
                "claim" -> 200 to code(car, "claim").let { JSONObject().put("url", "http://$address/claim/$it").put("code", it) }
                "claim/status" -> 200 to JSONObject().put("linked", car.linked).put("name", car.name)
                "relink" -> {
                    val code = body.optString("code")
                    val to = cars.values.firstOrNull { c -> c.codes["relink"]?.let { it.first == code && it.second > System.currentTimeMillis() } == true }
                        ?: return 400 to JSONObject().put("error", "wrong or spent code")
                    to.codes.remove("relink")
                    cars[token(ex)!!] = to
                    200 to JSONObject().put("name", to.name)
                }
                "pair" -> 200 to JSONObject().put("code", code(car, "pair"))
                "inbox" -> {
                    body.optJSONArray("ack")?.let { for (i in 0 until it.length()) car.inbox.remove(it.getString(i)) }
                    200 to JSONObject().put("items", JSONArray(car.inbox.values.take(20)))
                }
                "sync" -> 200 to sync(car, body)
                "hazards" -> 200 to hazards(body)
                "shot" -> 200 to shot(body)
                else -> 404 to JSONObject().put("error", "no such endpoint")
            }
        }
        // The phone's side: what another car reports, and what the server holds.
        return when (path) {
            "/phone/hazard" -> 200 to hazards(JSONObject().put("items", JSONArray().put(body.put("uuid", UUID.randomUUID().toString()))))
            "/phone/pool" -> 200 to JSONObject().put("items", JSONArray(pool.values.map { JSONObject(it.toString()) }))
            "/phone/shots" -> 200 to JSONObject().put("items", JSONArray(shots.values.toList()))
            "/phone/claim" -> {
                val car = cars.values.firstOrNull { c -> c.codes["claim"]?.let { it.first == body.optString("code") && it.second > System.currentTimeMillis() } == true }
                    ?: return 400 to JSONObject().put("error", "wrong or spent code")
                car.linked = true; car.name = body.getString("name")
                200 to JSONObject().put("name", car.name)
            }
            "/phone/join" -> {
                val car = cars.values.firstOrNull { c -> c.codes["pair"]?.let { it.first == body.optString("code") && it.second > System.currentTimeMillis() } == true }
                    ?: return 400 to JSONObject().put("error", "wrong or spent code")
                val phone = Phone(nextPhoneId++, body.optString("label", "موبايل"))
                val token = "phone-${phone.id}"
                car.phones += phone; phones[token] = car to phone
                200 to JSONObject().put("token", token).put("id", phone.id)
            }
            else -> {
                val (car, phone) = phones[body.optString("token")] ?: return 404 to JSONObject().put("error", "no such endpoint or phone")
                when (path) {
                    "/phone/position" -> { phone.fix = JSONObject(); phone.atMs = System.currentTimeMillis()
                        for (k in listOf("lat", "lng", "acc", "speed", "heading")) if (body.has(k)) phone.fix!!.put(k, body.getDouble(k))
                        200 to JSONObject() }
                    "/phone/inbox" -> { val uuid = UUID.randomUUID().toString()
                        car.inbox[uuid] = JSONObject().put("uuid", uuid).put("kind", body.getString("kind")).put("payload", body.getJSONObject("payload"))
                        200 to JSONObject().put("uuid", uuid) }
                    "/phone/arm" -> { car.armed = body.getBoolean("armed"); car.armedVer++
                        200 to JSONObject().put("armed", car.armed).put("armedVer", car.armedVer) }
                    "/phone/relink" -> 200 to JSONObject().put("code", code(car, "relink"))
                    "/phone/car" -> 200 to JSONObject().put("name", car.name).put("armed", car.armed)
                        .put("track", JSONArray(car.track.values)).put("events", JSONArray(car.events.values))
                        .put("clips", JSONArray(car.clips.values)).put("report", car.report ?: JSONObject.NULL)
                    else -> 404 to JSONObject().put("error", "no such endpoint")
                }
            }
        }
    }

    /**
     * The audio and model files: the voice pack's manifest (voicepack.json) and its clips, a custom line
     * for a registered car, and the Vosk model zips. Clips are a short tone made from the request, not
     * speech; a model zip holds one top folder with a placeholder model. null for any other path.
     */
    private fun files(ex: HttpExchange, body: String): Pair<Int, ByteArray>? {
        val path = ex.requestURI.path
        return when {
            path.matches(Regex("/voice/[^/]+/manifest.json")) -> 200 to javaClass.getResource("/voicepack.json")!!.readBytes()
            path.startsWith("/voice/") -> 200 to tone(path)
            path == "/api/car/voice" -> if (cars[token(ex)] == null) 401 to ByteArray(0) else 200 to tone(body)
            path == "/api/interpreter" -> 200 to overpass(body).toString().toByteArray()
            path == "/search" -> 200 to nominatim(query(ex)["q"].orEmpty()).toString().toByteArray()
            path == "/v1/forecast" -> 200 to forecast(query(ex)).toString().toByteArray()
            path.startsWith("/vosk/models/") && path.endsWith(".zip") -> 200 to java.io.ByteArrayOutputStream().also { out ->
                java.util.zip.ZipOutputStream(out).use { z ->
                    val top = path.substringAfterLast('/').removeSuffix(".zip")
                    z.putNextEntry(java.util.zip.ZipEntry("$top/"))
                    z.putNextEntry(java.util.zip.ZipEntry("$top/conf/model.conf")); z.write("placeholder model for $top\n".toByteArray())
                }
            }.toByteArray()
            else -> null
        }
    }

    private val places by lazy { JSONArray(javaClass.getResource("/places.json")!!.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /** Overpass: each `[k=v]…(around:r,lat,lng)` part of the query picks the places with those tags in that circle. */
    private fun overpass(q: String): JSONObject {
        val found = LinkedHashSet<JSONObject>()
        for (part in Regex("((?:\\[[^\\]]+])+)\\(around:(\\d+),([-\\d.]+),([-\\d.]+)\\)").findAll(q)) {
            val want = Regex("\\[([^=\\]]+)=([^\\]]+)]").findAll(part.groupValues[1]).map { it.groupValues[1] to it.groupValues[2] }.toList()
            val (r, lat, lng) = part.destructured.let { Triple(it.component2().toDouble(), it.component3().toDouble(), it.component4().toDouble()) }
            places.filter { p -> want.all { (k, v) -> p.getJSONObject("tags").optString(k) == v } &&
                metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) <= r }.forEach { found += it }
        }
        return JSONObject().put("elements", JSONArray(found.map { p ->
            JSONObject().put("type", "node").put("lat", p.getDouble("lat")).put("lon", p.getDouble("lng"))
                .put("tags", JSONObject(p.getJSONObject("tags").toString()).put("name", p.getString("name"))
                    .apply { p.optString("name:ar").takeIf { it.isNotEmpty() }?.let { put("name:ar", it) } })
        }))
    }

    /** Nominatim: the places whose Arabic or English name holds each comma-separated part of the query, letter forms folded. */
    private fun nominatim(q: String): JSONArray {
        val parts = q.split(',').map { fold(it.trim()) }.filter { it.isNotEmpty() }
        return JSONArray(places.filter { p -> parts.isNotEmpty() && parts.all { w -> listOf(p.getString("name"), p.optString("name:ar")).any { fold(it).contains(w) } } }
            .map { p -> JSONObject().put("lat", "${p.getDouble("lat")}").put("lon", "${p.getDouble("lng")}")
                .put("name", p.optString("name:ar").ifEmpty { p.getString("name") }).put("display_name", p.getString("name") + ", القاهرة, مصر") })
    }

    /** [s] lowercased with ى/ي, ة/ه and أ/إ/آ/ا each as one letter, as a recognizer writes them at will. */
    private fun fold(s: String) = s.lowercase().replace('ى', 'ي').replace('ة', 'ه').replace(Regex("[أإآ]"), "ا")

    /** Open-Meteo: the current weather and today's range of the nearest area in weather.json. */
    private fun forecast(q: Map<String, String>): JSONObject {
        val lat = q.getValue("latitude").toDouble(); val lng = q.getValue("longitude").toDouble()
        val areas = JSONArray(javaClass.getResource("/weather.json")!!.readText())
        val a = (0 until areas.length()).map { areas.getJSONObject(it) }.minBy { metres(lat, lng, it.getDouble("lat"), it.getDouble("lng")) }
        return JSONObject().put("latitude", lat).put("longitude", lng)
            .put("current", JSONObject().put("temperature_2m", a.getDouble("temp")).put("weather_code", a.getInt("code")).put("wind_speed_10m", a.getDouble("wind")))
            .put("daily", JSONObject().put("temperature_2m_max", JSONArray().put(a.getDouble("max"))).put("temperature_2m_min", JSONArray().put(a.getDouble("min")))
                .put("precipitation_probability_max", JSONArray().put(a.getInt("rain"))))
    }

    /** A 0.3 s 8 kHz 16-bit mono WAV tone whose pitch comes from [seed]. */
    private fun tone(seed: String): ByteArray {
        val n = 2400; val hz = 300 + Math.floorMod(seed.hashCode(), 600)
        val b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((8000 * Math.sin(2 * Math.PI * hz * i / 8000)).toInt().toShort())
        return b.array()
    }

    private fun token(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The car's code for [use], the same one while it holds, a new one after CODE_MS. */
    private fun code(car: Car, use: String): String {
        val now = System.currentTimeMillis()
        car.codes[use]?.takeIf { it.second > now }?.let { return it.first }
        val code = (100_000 + ++codesIssued).toString()
        car.codes[use] = code to now + CODE_MS
        return code
    }

    /**
     * Keeps the track (by time), events and clip metadata (by uuid) and the latest report. The car's arm
     * state wins only when it was based on the server's version; the reply is the state after that.
     */
    private fun sync(car: Car, body: JSONObject): JSONObject {
        body.optJSONArray("points")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { p -> car.track[p.getLong("t")] = p } }
        body.optJSONArray("events")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { e -> car.events[e.getString("uuid")] = e } }
        body.optJSONArray("clips")?.let { for (i in 0 until it.length()) it.getJSONObject(i).let { c -> car.clips[c.getString("uuid")] = c } }
        body.optJSONObject("report")?.let { car.report = it }
        body.optJSONObject("arm")?.let { if (it.getInt("baseVer") == car.armedVer) { car.armed = it.getBoolean("armed"); car.armedVer++ } }
        return JSONObject().put("armed", car.armed).put("armedVer", car.armedVer).put("name", car.name)
    }

    /**
     * Upserts each item by uuid: `oneway` and `deleted` from the last writer, bearing/acc/alt only where
     * the pool has none. With `pull`, the live items and the deleted uuids.
     */
    private fun hazards(body: JSONObject): JSONObject {
        val items = body.optJSONArray("items") ?: JSONArray()
        for (i in 0 until items.length()) {
            val h = items.getJSONObject(i)
            val uuid = h.optString("uuid").ifBlank { throw IllegalArgumentException("no uuid") }
            val old = pool[uuid]
            if (old == null) {
                pool[uuid] = JSONObject().put("uuid", uuid).put("type", h.getString("type"))
                    .put("lat", h.getDouble("lat")).put("lng", h.getDouble("lng"))
                    .put("t", h.optLong("t", System.currentTimeMillis())).put("note", h.optString("note"))
                    .put("oneway", h.optBoolean("oneway")).put("deleted", h.optBoolean("deleted"))
                    .also { n -> for (k in LEARNED) if (h.has(k)) n.put(k, h.getDouble(k)) }
            } else {
                old.put("oneway", h.optBoolean("oneway")).put("deleted", old.optBoolean("deleted") || h.optBoolean("deleted"))
                for (k in LEARNED) if (!old.has(k) && h.has(k)) old.put(k, h.getDouble(k))
            }
        }
        val reply = JSONObject().put("items", JSONArray()).put("deleted", JSONArray())
        if (body.optBoolean("pull")) for (h in pool.values) {
            if (h.getBoolean("deleted")) reply.getJSONArray("deleted").put(h.getString("uuid"))
            else reply.getJSONArray("items").put(JSONObject(h.toString()).apply { remove("deleted") })
        }
        return reply
    }

    /** Keeps a road shot once per uuid; a body without meta or with bad base64 is refused. */
    private fun shot(body: JSONObject): JSONObject {
        val meta = body.getJSONObject("meta")
        val jpg = Base64.getDecoder().decode(body.getString("jpg"))
        if (jpg.size < 3 || jpg[0] != 0xFF.toByte() || jpg[1] != 0xD8.toByte()) throw IllegalArgumentException("not a jpeg")
        shots.getOrPut(meta.getString("uuid")) { JSONObject(meta.toString()).put("bytes", jpg.size) }
        return JSONObject()
    }

    /** The last position each joined phone posted, with its age. */
    private fun companions(car: Car): JSONObject {
        val now = System.currentTimeMillis()
        val devices = JSONArray()
        for (p in car.phones) {
            val fix = p.fix ?: continue
            devices.put(JSONObject(fix.toString()).put("id", p.id).put("label", p.label).put("ageMs", now - p.atMs))
        }
        return JSONObject().put("inbox", car.inbox.isNotEmpty()).put("devices", devices)
    }

    companion object {
        const val MAX_BODY = 5_000_000
        const val CODE_MS = 10 * 60_000L
        val LEARNED = listOf("bearing", "acc", "alt")
    }
}
