/*
 * Turns a trip's event counts into a 0..100 score, a label band and a tip; grade calls score,
 * label and tip, and summary builds its text from grade.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * تقييم لنمط السواقة (pure).
 *
 * الدرجة تُطبّع لكل 10 كم: الرحلات الطويلة لا تُعاقَب لمجرد طولها — الأخطاء
 * لكل مسافة هي الميزان.
 */
object DrivingScore {
    /** 0..100. */
    fun score(b: TripBehavior): Int {
        // Trips under 10 km count as one full unit, so short trips never have their penalties
        // scaled up.
        val per10 = max(1.0, b.km / 10.0)
        // E.g. 20 km with 2 brakes and 1 accel: per10 = 2, viol = (12 + 4) / 2 = 8.
        val viol = (b.brakes * 6.0 + b.accels * 4.0 + b.speedingN * 5.0) / per10
        // Adds one point per 15 speeding seconds, capped at 20; 150 s gives 10.
        val speedExtra = min(20.0, b.speedingS / 15.0)
        // Rounds, then clamps, so heavy violations bottom out at 0.
        return (100 - viol - speedExtra).roundToInt().coerceIn(0, 100)
    }

    fun label(s: Int) = when {
        s >= 90 -> "ممتازة"
        s >= 75 -> "كويسة"
        s >= 60 -> "محتاجة تهدى شوية"
        else -> "خطر"
    }

    /** نصيحة لأكبر مصدر خصم. */
    fun tip(b: TripBehavior): String {
        // Uses the same weights as score but without distance scaling, and speeding seconds use
        // integer division.
        val parts = listOf(
            (b.brakes * 6) to "سيب مسافة أكبر قدّامك عشان الفرملة تبقى هادية",
            (b.accels * 4) to "دوس بنزين بالراحة — بيوفّر بنزين كمان",
            (b.speedingN * 5 + b.speedingS / 15) to "التزم بالحد — أوسكار بينبّهك قبلها",
        )
        // When weights tie, maxBy keeps the first, so brakes win, then accels.
        val worst = parts.maxBy { it.first }
        return if (worst.first == 0) "رحلة هادية — كمّل كده" else worst.second
    }

    fun grade(b: TripBehavior): TripGrade {
        val s = score(b)
        return TripGrade(s, label(s), tip(b))
    }

    /** سطر ملخّص عربي للرحلة. */
    fun summary(b: TripBehavior): String {
        val g = grade(b)
        val bits = listOfNotNull(
            if (b.brakes > 0) "${b.brakes} فرملة مفاجئة" else null,
            if (b.accels > 0) "${b.accels} تسارع مفاجئ" else null,
            if (b.speedingN > 0) "${b.speedingN} تجاوز سرعة" else null,
        )
        // With no events, the detail is empty and only the score, label and tip remain.
        val detail = if (bits.isEmpty()) "" else " — " + bits.joinToString(" · ")
        return "درجة الرحلة ${g.score}/100 (${g.label})$detail. ${g.tip}"
    }
}
