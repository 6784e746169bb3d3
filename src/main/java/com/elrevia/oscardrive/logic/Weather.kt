/*
 * Turns a WeatherNow reading into one spoken Arabic sentence and builds the forecast request for
 * it. describe maps numeric condition codes to phrases, say joins the current reading with the
 * optional parts, and url rounds the coordinates.
 */
package com.elrevia.oscardrive.logic

import java.util.Locale
import kotlin.math.roundToInt

object Weather {
    /**
     * Several codes share one phrase, and any code not listed gets the generic fallback.
     */
    fun describe(code: Int): String = when (code) {
        0 -> "صحو"
        1 -> "صحو غالباً"
        2 -> "فيه شوية سحاب"
        3 -> "مغيّم"
        45, 48 -> "شبورة — خلّى بالك والسواقة على مهلك"
        51, 53 -> "رذاذ"
        55, 56, 57 -> "رذاذ"
        61, 63 -> "مطر"
        66 -> "مطر"
        65, 67 -> "مطر جامد"
        71, 73, 75, 77 -> "تلج"
        80, 81 -> "زخات مطر"
        82 -> "زخات مطر جامدة"
        85, 86 -> "تلج"
        95, 96, 99 -> "عواصف رعدية"
        else -> "الجو متغيّر"
    }

    /** Joins the current reading, today's range and notable rain or wind into one sentence. */
    fun say(w: WeatherNow): String {
        val parts = mutableListOf(
            "دلوقتى ${w.tempC.roundToInt()} درجة و" + describe(w.code),
        )
        // The daily range is spoken only when both bounds are present.
        if (w.maxC != null && w.minC != null) {
            parts += "العظمى النهارده ${w.maxC.roundToInt()} والصغرى ${w.minC.roundToInt()}"
        }
        // Rain is spoken only at 30 percent or more, so a 20 percent chance stays silent.
        if (w.rainChance != null && w.rainChance >= 30) {
            parts += "احتمال مطر ${w.rainChance}٪"
        }
        // Wind is spoken only at 35 km/h or more.
        if (w.windKmh != null && w.windKmh >= 35) {
            parts += "ورياح ${w.windKmh.roundToInt()} كم/س"
        }
        return parts.joinToString("، ")
    }

    /** Open-Meteo keyless forecast URL (current temp + weather code + wind, today's range and rain chance). */
    fun url(lat: Double, lng: Double): String {
        // Locale.US keeps a dot as the decimal separator on any device, and two decimals round the
        // location to about a kilometre.
        val la = String.format(Locale.US, "%.2f", lat)
        val lo = String.format(Locale.US, "%.2f", lng)
        return "https://api.open-meteo.com/v1/forecast?latitude=$la&longitude=$lo" +
            "&current=temperature_2m,weather_code,wind_speed_10m" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
            "&timezone=auto&forecast_days=1"
    }
}
