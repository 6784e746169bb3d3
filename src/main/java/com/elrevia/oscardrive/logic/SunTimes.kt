/*
 * Computes whether it is night at a given position and moment, with no network access, by working
 * out that day's UTC sunrise and sunset. isNight reads the UTC day of year and minute of day from
 * the timestamp. It then gets both events from utcMinutes and widens daylight by a margin on each
 * side. If either event is missing, isNight reports day. isNightByClock is a simpler fallback that
 * uses only the hour.
 */
package com.elrevia.oscardrive.logic

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise/sunset → es de noche en la ubicación y la hora actual.
 * Sin API: funciona offline. Si el sol no sale/se pone ese día (latitudes
 * extremas) no se considera de noche.
 */
object SunTimes {
    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    /**
     * Modulo that always lands in [0, m), even for negative x: norm(-30, 360) = (-30 + 360) % 360
     * = 330.
     */
    private fun norm(x: Double, m: Double) = ((x % m) + m) % m

    /** Minutos UTC del amanecer (rising=true) o anochecer de `dayOfYear`; null si no hay evento. */
    fun utcMinutes(lat: Double, lng: Double, dayOfYear: Int, rising: Boolean): Double? {
        // Longitude is converted to hours at 15 degrees per hour.
        val lngHour = lng / 15.0
        // Adds the day of year to a fraction of a day, 6 h for rising or 18 h for setting, shifted
        // by the longitude hour.
        val t = dayOfYear + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * t - 3.289
        var l = m + 1.916 * sin(rad(m)) + 0.020 * sin(rad(2 * m)) + 282.634
        l = norm(l, 360.0)
        var ra = norm(deg(atan(0.91764 * tan(rad(l)))), 360.0)
        // atan only returns angles in -90..90, so ra is moved into the same 90-degree quadrant as
        // l: l = 200 gives ra ≈ 18.5, which becomes 198.5.
        ra += (floor(l / 90.0) * 90.0) - (floor(ra / 90.0) * 90.0)
        ra /= 15.0
        val sinDec = 0.39782 * sin(rad(l))
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(rad(90.833)) - sinDec * sin(rad(lat))) / (cosDec * cos(rad(lat)))
        // When cosH is outside [-1, 1], acos is undefined and the sun does not reach that height
        // that day, so there is no event.
        if (cosH > 1.0 || cosH < -1.0) return null
        val h = if (rising) 360.0 - deg(acos(cosH)) else deg(acos(cosH))
        val ut = h / 15.0 + ra - 0.06571 * t - 6.622 - lngHour
        // Wraps the result into a 24 h day before converting to minutes: ut = -1.5 becomes 22.5 h,
        // which is 1350.
        return norm(ut, 24.0) * 60.0
    }

    /** ¿Es de noche en (lat,lng) a `nowMs`? Cálculo en UTC con margen de 15 min. */
    fun isNight(lat: Double, lng: Double, nowMs: Long): Boolean {
        // The calendar must be in UTC because utcMinutes returns UTC minutes.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = nowMs }
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val sunrise = utcMinutes(lat, lng, doy, true) ?: return false
        val sunset = utcMinutes(lat, lng, doy, false) ?: return false
        val margin = 15.0
        val a = sunrise - margin
        val b = sunset + margin
        // In UTC, sunset can fall before sunrise in minutes. With a = 1285 and b = 215, night runs
        // from 215 up to 1285, so nowMin = 600 is night.
        return if (a < b) (nowMin < a || nowMin >= b) else (nowMin >= b && nowMin < a)
    }

    /** Noche por la hora: de las 18 a las 6. */
    fun isNightByClock(hour: Int) = hour >= 18 || hour < 6
}
