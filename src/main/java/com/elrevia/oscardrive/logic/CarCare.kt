/*
 * Holds default maintenance intervals and evaluates one item against the odometer and clock.
 * status computes remaining kilometres and days, leaving out any interval set to 0. It then picks
 * DUE, SOON or OK. describe turns that result into a short text line.
 */
package com.elrevia.oscardrive.logic

/** قيم الصيانة الدورية وحساب حالتها. */
object CarCare {
    const val DAY_MS = 86_400_000L
    /** الافتراضي: (الصنف، كم، أيام) — 0 = منتفٍ لهذا المعيار. */
    val DEFAULTS: List<Triple<String, Int, Int>> = listOf(
        Triple("زيت الموتور", 5_000, 180),
        Triple("فلتر الزيت", 5_000, 180),
        Triple("فلتر الهواء", 10_000, 0),
        Triple("فلتر التكييف", 15_000, 365),
        Triple("فلتر البنزين", 20_000, 0),
        Triple("تيل الفرامل", 30_000, 0),
        Triple("البوجيهات", 40_000, 0),
        Triple("مية الرادياتير", 40_000, 730),
        Triple("كاوتش أمامى", 40_000, 1460),
        Triple("كاوتش خلفى", 40_000, 1460),
        Triple("البطارية", 0, 730),
        Triple("ترخيص العربية", 0, 365),
    )

    /** حالة البند (متأخر/قريب/تمام) مع الباقي بالكم والأيام. */
    fun status(item: MaintItem, odoKm: Int, nowMs: Long): MaintResult {
        // Negative means overdue. For example, lastKm 10000, everyKm 5000 and odo 14800 give 200.
        val kmLeft = if (item.everyKm > 0) (item.lastKm + item.everyKm) - odoKm else null
        // The division truncates toward zero, so half a day left counts as 0 and the item is
        // already DUE.
        val daysLeft = if (item.everyDays > 0) {
            (((item.lastDateMs + item.everyDays * DAY_MS) - nowMs) / DAY_MS).toInt()
        } else null
        val due = (kmLeft != null && kmLeft <= 0) || (daysLeft != null && daysLeft <= 0)
        // The km margin is a tenth of the interval but at least 300. For 5000 km that is 500, so
        // 200 left gives SOON.
        val soon = (kmLeft != null && kmLeft <= maxOf(300, item.everyKm / 10)) ||
            (daysLeft != null && daysLeft <= 14)
        return MaintResult(
            if (due) MaintStatus.DUE else if (soon) MaintStatus.SOON else MaintStatus.OK,
            kmLeft, daysLeft
        )
    }

    fun describe(r: MaintResult): String = buildList {
        // Overdue amounts are shown as positive numbers. An item with neither interval yields an
        // empty string.
        r.kmLeft?.let { add(if (it <= 0) "متأخر ${-it} كم" else "فاضل ${it} كم") }
        r.daysLeft?.let {
            add(if (it <= 0) "متأخر ${-it} يوم" else "فاضل $it يوم")
        }
    }.joinToString(" · ")
}
