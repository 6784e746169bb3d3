package com.elrevia.oscardrive.logic

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray

object OsmSearch {
    const val BASE = "https://nominatim.openstreetmap.org/search"
    const val BOX_DEG = 0.5   // half-size of the search box around the centre, in degrees

    /** A forward-geocode query for [q].
     *  When a centre is given, a box around it is appended to the query;
     *  countrycodes keeps it in Egypt; accept-language=ar prefers Arabic names. */
    fun url(q: String, lat: Double?, lng: Double?): String {
        val enc = URLEncoder.encode(q.trim(), "UTF-8")
        fun f(x: Double) = String.format(Locale.US, "", x)
        val box = if (lat != null && lng != null) {
            val la = OsmNearby.round(lat); val lo = OsmNearby.round(lng); val d = BOX_DEG
            // left(west), top(north), right(east), bottom(south)
            "" + f(lo - d) + "," + f(la + d) + "," + f(lo + d) + "," + f(la - d)
        } else ""
        return "$BASE?format=jsonv2&limit=8&countrycodes=eg&accept-language=ar&q=$enc$box"
    }

    /** Parse Nominatim JSON → places. Skips items without a usable coordinate. */
    fun parse(json: String): List<NearbyResult> {
        val arr = try { JSONArray(json) } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<NearbyResult>()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val lat = it.optString("lat").toDoubleOrNull() ?: continue
            val lng = it.optString("lon").toDoubleOrNull() ?: continue
            val name = it.optString("name").ifBlank { it.optString("display_name").substringBefore(",") }.trim()
            out += NearbyResult(name.ifBlank { "" }, lat, lng)
        }
        return out
    }
}
