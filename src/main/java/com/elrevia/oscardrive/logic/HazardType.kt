/*
 * Hazard kinds keyed by a stored string; only RADAR is directional, and of falls back to DANGER
 * for an unknown key.
 */
package com.elrevia.oscardrive.logic

enum class HazardType(val key: String, val ar: String, val emoji: String, val directional: Boolean) {
    BUMP("bump", "مطب", "〰️", false),
    POTHOLE("pothole", "حفرة", "🕳️", false),
    RADAR("radar", "رادار", "📷", true),
    DANGER("danger", "مكان خطر", "⚠️", false);

    companion object {
        fun of(key: String) = entries.firstOrNull { it.key == key } ?: DANGER
    }
}
