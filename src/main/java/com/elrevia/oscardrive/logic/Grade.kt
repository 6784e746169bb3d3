/*
 * Three fuel grades keyed by number; of() returns null for unknown keys.
 */
package com.elrevia.oscardrive.logic

enum class Grade(val key: String, val ar: String) {
    G80("80", "بنزين ٨٠"),
    G92("92", "بنزين ٩٢"),
    G95("95", "بنزين ٩٥");

    companion object {
        fun of(k: String?) = entries.firstOrNull { it.key == k }
    }
}
