/*
 * Groups scored trips by the month key of their start time and turns each group into one
 * DrivingMonth, summing event counts and keeping the best and worst scores.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.roundToInt

/**
 * سلاسل شهرية من رحلات مُقيّمة (pure). [ym] يحوّل وقت بداية الرحلة (ms) لمفتاح الشهر.
 * متوسط الدرجة موزون بالمسافة (أقل وزن 0.5 كم)، والنتيجة مرتبة من الأحدث للأقدم.
 */
object DrivingMonths {
    fun monthly(trips: List<ScoredTrip>, ym: (Long) -> String): List<DrivingMonth> =
        trips.groupBy { ym(it.startMs) }.map { (m, list) ->
            val kmSum = list.sumOf { maxOf(0.5, it.km) }
            DrivingMonth(
                ym = m,
                trips = list.size,
                avgScore = (list.sumOf { it.score * maxOf(0.5, it.km) } / kmSum).roundToInt(),
                brakes = list.sumOf { it.brakes },
                accels = list.sumOf { it.accels },
                speedingN = list.sumOf { it.speedingN },
                best = list.maxOf { it.score },
                worst = list.minOf { it.score },
            )
        }.sortedByDescending { it.ym }
}
