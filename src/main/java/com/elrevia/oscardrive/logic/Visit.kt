package com.elrevia.oscardrive.logic

/** A stop (location + time). */
data class Visit(val lat: Double, val lng: Double, val timeMs: Long)
