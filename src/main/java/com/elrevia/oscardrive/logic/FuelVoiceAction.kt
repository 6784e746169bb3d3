/*
 * Parsed fueling command; each field is null when unstated.
 */
package com.elrevia.oscardrive.logic

data class FuelVoiceAction(
    val grade: Grade?,
    val amount: Double?,
    val liters: Double?,
    val full: Boolean?,
)
