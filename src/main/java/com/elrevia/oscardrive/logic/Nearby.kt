/*
 * Turns a spoken request into a point-of-interest kind, picks the closest of a set of found
 * places, and decides whether the feature may be used. kindOf scans the fixed KINDS list in order,
 * and the matched kind carries the search text and Places type that a search can use within
 * RADIUS_M. nearest compares each result's Geo.distanceM from the given point. allowed needs the
 * switch on, a cap above zero and use below that cap, so a cap of 0 or less always denies. Nothing
 * here holds mutable state.
 */
package com.elrevia.oscardrive.logic

/**
 * «البحث عن قريب» by voice: pure logic. The user says what they want nearby
 * («صيدلية», «فين أقرب مستشفى»…). We map the phrase to a POI kind, pick the closest
 * of the found places, and guard use with an on/off switch plus a monthly use cap.
 */
object Nearby {

    /** Default monthly use cap. */
    const val DEFAULT_CAP = 100
    /** Upper limit for the monthly use cap. */
    const val MAX_CAP = 2000
    /** Search radius (meters). */
    const val RADIUS_M = 5000

    /**
     * Checked in order; the first kind with a matching word wins. Each kind carries:
     *  - words: spoken synonyms (normalized, matched as a whitespace-bounded phrase),
     *  - mapsQuery: the Arabic text to search for,
     *  - placesType: a Google Places type.
     */
    val KINDS: List<NearbyKind> = listOf(
        NearbyKind("pharmacy", "صيدلية",
            listOf("صيدليه", "اجزخانه", "صيدلانيه", "pharmacy", "drugstore"),
            "صيدلية", "pharmacy"),
        NearbyKind("hospital", "مستشفى",
            listOf("مستشفي", "مستشفيات", "اسعاف", "طوارئ مستشفي", "hospital", "emergency room"),
            "مستشفى", "hospital"),
        NearbyKind("atm", "ATM",
            listOf("atm", "ايه تي ام", "مكنه فلوس", "مكينه فلوس", "ماكينه فلوس", "ماكينه صراف", "صراف", "صراف الي", "cash machine"),
            "ATM", "atm"),
        NearbyKind("bank", "بنك",
            listOf("بنك", "bank"),
            "بنك", "bank"),
        NearbyKind("church", "كنيسة",
            listOf("كنيسه", "كنايس", "church"),
            "كنيسة", "church"),
        NearbyKind("mosque", "جامع",
            listOf("جامع", "مسجد", "mosque"),
            "مسجد", "mosque"),
        NearbyKind("restaurant", "مطعم",
            listOf("مطعم", "اكل", "اتغدي", "restaurant", "food"),
            "مطعم", "restaurant"),
        NearbyKind("cafe", "كافيه",
            listOf("كافيه", "قهوه", "كوفي", "cafe", "coffee"),
            "كافيه", "cafe"),
        NearbyKind("market", "سوبر ماركت",
            listOf("سوبر ماركت", "سوبرماركت", "ماركت", "بقاله", "supermarket", "grocery"),
            "سوبر ماركت", "supermarket"),
        NearbyKind("mechanic", "ميكانيكى",
            listOf("ميكانيكي", "ورشه", "مركز صيانه", "mechanic", "car repair", "garage"),
            "ميكانيكى سيارات", "car_repair"),
        NearbyKind("tires", "بنشر",
            listOf("بنشر", "بنشري", "كاوتشي", "كاوتش", "tire shop", "tyre"),
            "بنشر كاوتش", "car_repair"),
        NearbyKind("wash", "مغسلة عربيات",
            listOf("مغسله", "غسيل عربيات", "غسيل العربيه", "car wash"),
            "مغسلة سيارات", "car_wash"),
        NearbyKind("police", "قسم شرطة",
            listOf("قسم", "شرطه", "بوليس", "نقطه شرطه", "police"),
            "قسم شرطة", "police"),
        NearbyKind("parking", "جراج",
            listOf("جراج", "باركنج", "مكان اركن", "parking"),
            "جراج", "parking"),
        NearbyKind("hotel", "فندق",
            listOf("فندق", "اوتيل", "hotel"),
            "فندق", "hotel"),
        NearbyKind("fuel", "بنزينة",
            listOf("بنزينه", "محطه بنزين", "gas station", "petrol"),
            "محطة بنزين", "gas_station")
    )

    /** Detect which POI kind the user asked for (null = their phrase names no known kind). */
    fun kindOf(spoken: String): NearbyKind? {
        // Both the phrase and each synonym go through the same VoiceEngine.normalize, so they
        // compare in one form. The spaces padded around the phrase let a synonym at its very start
        // or end still count as a whole word: for example, "فين اقرب صيدليه" becomes " فين اقرب
        // صيدليه ", which contains " صيدليه ".
        val s = " " + VoiceEngine.normalize(spoken) + " "
        // The whole-word pass runs over every kind before any loose match is tried, and list order
        // breaks ties, so a phrase naming both "atm" and "بنك" resolves to atm. Only if no kind
        // matches whole-word does the fallback accept a synonym found inside a longer word, such
        // as "صيدليه" in "الصيدليه". The length test is on the raw synonym and needs at least 4
        // characters, so short words like "اكل" or "قسم" never match that way.
        return KINDS.firstOrNull { k -> k.words.any { w -> s.contains(" " + VoiceEngine.normalize(w) + " ") } }
            // fall back to a looser contains-match for longer synonyms only
            ?: KINDS.firstOrNull { k -> k.words.any { w -> w.length >= 4 && s.contains(VoiceEngine.normalize(w)) } }
    }

    /**
     * The result closest to the given point by [Geo.distanceM]; the first one wins a tie.
     * Null when [results] is empty.
     */
    fun nearest(results: List<NearbyResult>, lat: Double, lng: Double): NearbyResult? =
        results.minByOrNull { Geo.distanceM(lat, lng, it.lat, it.lng) }

    /** Guard: the feature must be on AND under the monthly cap. */
    fun allowed(enabled: Boolean, usedThisMonth: Int, cap: Int): Boolean =
        enabled && cap > 0 && usedThisMonth < cap
}
