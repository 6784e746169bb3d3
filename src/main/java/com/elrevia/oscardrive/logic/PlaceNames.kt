package com.elrevia.oscardrive.logic

/** Matching for the user's SAVED place names. */
object PlaceNames {

    /** Normalized compare key: [VoiceEngine.normalize] around
     *  [VoiceCommands.placeOf], blank words dropped, and a two-character
     *  prefix peeled from longer words. */
    fun key(s: String): String {
        val t = VoiceEngine.normalize(VoiceCommands.placeOf(VoiceEngine.normalize(s)))
            .split(*charArrayOf()).filter { it.isNotBlank() }
        return t.joinToString(" ") { w -> if (w.startsWith("") && w.length > 3) w.drop(2) else w }
    }

    /** The saved name to save/navigate for [spoken], or null.
     *  Exact normalized hit wins outright; otherwise a fuzzy forgiveness
     *  (space-stripped [EgyptWords.similarity] ≥ 0.8) — and only when the
     *  best candidate clearly beats the runner-up, so two similar saved
     *  names never guess. Returns the SAVED name, so what's
     *  spoken and stored is the stored spelling. */
    fun match(saved: List<String>, spoken: String): String? {
        val q = key(spoken); if (q.isEmpty()) return null
        saved.firstOrNull { key(it) == q }?.let { return it }
        val scored = saved
            .map { it to EgyptWords.similarity(key(it).replace(" ", ""), q.replace(" ", "")) }
            .filter { it.second >= 0.8 }
            .sortedByDescending { it.second }
        return when {
            scored.isEmpty() -> null
            scored.size > 1 && scored[0].second - scored[1].second < 0.05 -> null
            else -> scored[0].first
        }
    }

    /** Trims the wrapping around a dictated name before it is stored,
     *  capped at 40 characters. */
    fun tidy(name: String): String {
        var n = name.trim().trim(*charArrayOf())
        for (p in listOf("", "", "", "", "", "")) {
            if (n.startsWith(p)) n = n.removePrefix(p).trim()
        }
        return n.take(40).trim()
    }
}
