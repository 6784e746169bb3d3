package com.elrevia.oscardrive.logic

import kotlin.math.roundToInt
import org.json.JSONObject

object OsmNearby {
    const val RADIUS_M = 5_000   // default scan radius (metres)
    const val URL = "https://overpass-api.de/api/interpreter"
    /** Search radius presets, in metres. */
    val RADII_M = listOf(2_000, 5_000, 10_000, 25_000)

    /**
     * Tag filters (OSM Overpass) for each POI kind we can search OpenStreetMap for.
     * A multi-filter kind (e.g. market = supermarket + convenience) is OR-ed so one
     * query covers it. Returns null for any other kind.
     */
    fun filters(kindId: String): List<String>? = when (kindId) {
        "pharmacy"   -> listOf("[amenity=pharmacy]")
        "fuel"       -> listOf("[amenity=fuel]")
        "atm"        -> listOf("[amenity=atm]", "[amenity=bank][atm=yes]")
        "mosque"     -> listOf("[amenity=place_of_worship][religion=muslim]")
        "church"     -> listOf("[amenity=place_of_worship][religion=christian]")
        "police"     -> listOf("[amenity=police]")
        "hospital"   -> listOf("[amenity=hospital]")
        "mechanic"   -> listOf("[shop=car_repair]")
        "tires"      -> listOf("[shop=tyres]", "[shop=car_repair]")
        "market"     -> listOf("[shop=supermarket]", "[shop=convenience]")
        "wash"       -> listOf("[amenity=car_wash]")
        "parking"    -> listOf("[amenity=parking]")
        "restaurant" -> listOf("[amenity=restaurant]", "[amenity=fast_food]")
        "cafe"       -> listOf("[amenity=cafe]")
        "bank"       -> listOf("[amenity=bank]")
        "hotel"      -> listOf("[tourism=hotel]")
        else -> null
    }

    fun round(v: Double) = (v * 100).roundToInt() / 100.0

    /**
     * Build an Overpass POST body searching within `radiusM` around (lat,lng), or null if
     * the kind isn't OSM-searchable. Coordinates are rounded to two decimals (~1 km).
     * `out center 40;` returns up to 40 elements, each with a
     * `center` (real lat/lng) for ways too.
     */
    fun query(kindId: String, lat: Double, lng: Double, radiusM: Int = RADIUS_M): String? {
        val fs = filters(kindId) ?: return null
        val lt = round(lat); val lg = round(lng)
        val parts = fs.joinToString("") { "$it(around:$radiusM,$lt,$lg);" }
        return "[out:json][timeout:15];($parts);out center 40;"
    }

    /** Parse an Overpass JSON response into places. Takes the element's own lat/lon
     *  or, for ways, its `center`. Prefers an Arabic name, falls back to [fallbackName].
     *  The phone is the first part of the first non-blank phone tag. */
    fun parse(json: String, fallbackName: String): List<NearbyResult> {
        val arr = JSONObject(json).optJSONArray("elements") ?: return emptyList()
        val out = mutableListOf<NearbyResult>()
        for (i in 0 until arr.length()) {
            val el = arr.optJSONObject(i) ?: continue
            val center = el.optJSONObject("center")
            val lat = if (el.has("lat")) el.optDouble("lat") else center?.optDouble("lat") ?: continue
            val lon = if (el.has("lon")) el.optDouble("lon") else center?.optDouble("lon") ?: continue
            if (lat.isNaN() || lon.isNaN()) continue
            val tags = el.optJSONObject("tags")
            val name = listOf("name:ar", "name", "brand", "operator")
                .firstNotNullOfOrNull { k -> tags?.optString(k)?.takeIf { it.isNotBlank() } }
                ?: fallbackName
            val phone = listOf("phone", "contact:phone", "contact:mobile", "mobile")
                .firstNotNullOfOrNull { k -> tags?.optString(k)?.takeIf { it.isNotBlank() } }
                ?.split(*charArrayOf())?.first()?.trim()
            out += NearbyResult(name, lat, lon, phone)
        }
        return out
    }
}
