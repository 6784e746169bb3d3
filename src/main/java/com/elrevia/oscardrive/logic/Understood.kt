/*
 * Holds a VoiceMatch result; rawHeard copies heard unless given separately.
 */
package com.elrevia.oscardrive.logic

data class Understood(
    val match: VoiceMatch,
    val sure: Boolean,
    val heard: String,
    val learn: Map<String, String> = emptyMap(),
    val rawHeard: String = heard,
)
