package com.elrevia.oscardrive.logic

/** A spoken "send WhatsApp to X saying Y". */
data class WaAction(val name: String, val text: String)
