/*
 * The app's own server API (register, hazards, pairing, inbox, shots, guard sync, companions): JSON
 * over HttpURLConnection to https://voicepack.example/api/car/, the host Oscar's voice endpoints use,
 * with the device token as a Bearer credential. Every call blocks, so callers run it off the main
 * thread. A non-2xx reply throws HttpError with its code; no network throws another IOException.
 */
package com.elrevia.oscardrive

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Cloud {
    private const val BASE = "https://voicepack.example/api/car/"

    class HttpError(val code: Int) : IOException("HTTP $code")

    /** A new device token for this install. */
    fun register(app: String): String = call("register", null, JSONObject().put("app", app)).getString("token")

    fun hazards(token: String, body: JSONObject): JSONObject = call("hazards", token, body)
    fun claim(token: String): JSONObject = call("claim", token)
    fun claimStatus(token: String): JSONObject = call("claim/status", token)
    fun relink(token: String, code: String): JSONObject = call("relink", token, JSONObject().put("code", code))
    fun inbox(token: String, body: JSONObject): JSONObject = call("inbox", token, body)
    fun shot(token: String, body: JSONObject): JSONObject = call("shot", token, body)
    fun sync(token: String, body: JSONObject): JSONObject = call("sync", token, body)
    fun pairCode(token: String): String = call("pair", token).getString("code")
    fun companions(token: String): JSONObject = call("companions", token)

    private fun call(path: String, token: String?, body: JSONObject = JSONObject()): JSONObject {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            if (c.responseCode !in 200..299) throw HttpError(c.responseCode)
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() }.ifBlank { "{}" })
        } finally {
            c.disconnect()
        }
    }
}
