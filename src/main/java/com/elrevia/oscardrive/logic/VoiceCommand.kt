package com.elrevia.oscardrive.logic

/** One voice command: [id] and [title], with [ar]/[en] as its known phrases.
 * [confirm] marks a command that needs confirming. */
data class VoiceCommand(
    val id: String, val title: String, val ar: List<String>, val en: List<String>,
    val confirm: Boolean = false,
)
