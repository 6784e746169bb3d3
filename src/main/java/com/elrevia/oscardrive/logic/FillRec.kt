package com.elrevia.oscardrive.logic

/** One fuel fill-up record. */
data class FillRec(
    val id: Long,                 // row id
    val odoKm: Int, val liters: Double, val paid: Double, val full: Boolean,
    val timeMs: Long, val grade: Grade? = null, val perLiter: Double? = null
)
