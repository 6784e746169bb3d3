package com.elrevia.oscardrive.logic

/** طلب صيانة صوتي: البنود + مسافة اختيارية بالكم. */
data class MaintVoiceAction(val items: List<String>, val everyKm: Int? = null)
