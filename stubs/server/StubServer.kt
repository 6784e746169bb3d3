// Stand-in for the app's own server and the outside services it calls (see README): a JDK HttpServer on
// this machine with its state in memory. Paths are the ones the app uses; Routing sends its hosts here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    /** One car per registered device; phones join a car later. */
    class Car {
        val phones = mutableListOf<Phone>()
    }
    class Phone(val id: Long, val label: String) {
        var fix: JSONObject? = null
        var atMs = 0L
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val cars = mutableMapOf<String, Car>()
    /** Requests being answered right now, so the run can wait for the app's network work. */
    val busy = AtomicInteger()
    val address: String get() = "${server.address.hostString}:${server.address.port}"

    fun start(): StubServer {
        server.createContext("/") { ex ->
            busy.incrementAndGet()
            try {
                val body = ex.requestBody.bufferedReader().readText()
                val (code, reply) = try {
                    synchronized(this) { route(ex, if (body.isBlank()) JSONObject() else JSONObject(body)) }
                } catch (e: org.json.JSONException) { 400 to JSONObject().put("error", "bad json") }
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
            val car = cars[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                ?: return 401 to JSONObject().put("error", "unknown token")
            return when (path.removePrefix("/api/car/")) {
                "companions" -> 200 to companions(car)
                else -> 404 to JSONObject().put("error", "no such endpoint")
            }
        }
        return 404 to JSONObject().put("error", "no such endpoint")
    }

    /** The last position each joined phone posted, with its age. */
    private fun companions(car: Car): JSONObject {
        val now = System.currentTimeMillis()
        val devices = JSONArray()
        for (p in car.phones) {
            val fix = p.fix ?: continue
            devices.put(JSONObject(fix.toString()).put("id", p.id).put("label", p.label).put("ageMs", now - p.atMs))
        }
        return JSONObject().put("inbox", false).put("devices", devices)
    }
}
