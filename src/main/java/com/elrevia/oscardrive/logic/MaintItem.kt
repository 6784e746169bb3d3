/*
 * Holds an item's km and day intervals and when it was last done.
 */
package com.elrevia.oscardrive.logic

data class MaintItem(
    val id: Long,
    val name: String,
    val everyKm: Int,
    val everyDays: Int,
    val lastKm: Int,          // last maintenance mileage
    val lastDateMs: Long
)
