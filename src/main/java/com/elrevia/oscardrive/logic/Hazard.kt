package com.elrevia.oscardrive.logic

/**
 * خطر في الطريق انبلّغ عنه.
 * إحداثيات فقط — لا مسار لا سرعة ولا هوية.
 */
data class Hazard(
    val id: Long,
    val type: HazardType,
    val lat: Double,
    val lng: Double,
    val bearing: Float?,       // اتجاه مَسير المُبلِّغ، null = بلا اتجاه
    val note: String = "",
    val createdMs: Long = 0L,
    val altitude: Double? = null,
    val accuracy: Float? = null,
    val oneway: Boolean = false
)
