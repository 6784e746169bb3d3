package com.elrevia.oscardrive.logic

/** A successful voice→command resolution: the matched command, the slot capture (if any), and the phrase that matched. */
data class VoiceMatch(val command: VoiceCommand, val slot: String?, val phrase: String)
