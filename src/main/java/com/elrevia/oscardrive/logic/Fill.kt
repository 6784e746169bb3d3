package com.elrevia.oscardrive.logic

/** A fuel fill-up record. */
data class Fill(
    val id: Long,
    val odoKm: Int,
    val liters: Double,
    val price: Double,
    val full: Boolean,
    val timeMs: Long,
)
