/*
 * Pulls a kilometre reading from speech that mentions the odometer, or returns null.
 */
package com.elrevia.oscardrive.logic

/** Odometer calibration by voice — free, on-device. */
object OdoVoice {
    /** عدادي 45230 / عدادي 45 الف → km, or null. */
    fun parse(text: String): Int? {
        // Removes a comma or Arabic separator between digits before normalizing, so "45,230"
        // becomes 45230.
        val n = VoiceEngine.normalize(text.replace(Regex("(\\d)[,٬](\\d)"), "$1$2"))
        if (!n.contains("عداد") && !n.contains("odometer") && !n.contains("odo")) return null
        // thousands words: "45 الف", "120 الف"
        Regex("(\\d{1,3})\\s*(?:الف|ألف|k|thousand)").find(n)?.let { return it.groupValues[1].toInt() * 1000 }
        // explicit number in km: "عدادي 45230"
        Regex("(\\d{3,7})").find(n)?.let { return it.value.toInt() }
        return null
    }
}
