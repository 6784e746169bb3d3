/*
 * One reading; Weather.say leaves out any null field.
 */
package com.elrevia.oscardrive.logic

data class WeatherNow(
    val tempC: Double,
    val code: Int,
    val windKmh: Double?,
    val maxC: Double?,
    val minC: Double?,
    val rainChance: Int?,
)
