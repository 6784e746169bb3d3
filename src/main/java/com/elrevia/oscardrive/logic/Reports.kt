/*
 * Builds per-month activity summaries from trips, fuel fills and maintenance completion times,
 * using the caller's month-key function. It first gathers every month key that appears in any of
 * the three sources, then, for each month, filters each source again and totals it into a
 * MonthReport.
 */
package com.elrevia.oscardrive.logic

/**
 * التقرير الشهري — يُحسب عند الطلب من بيانات محلية:
 *   * رحلات الشهر: مسافة إجمالية (كم) + **وقت حركة** (دقائق).
 *   * بنزين الشهر: إجمالي المدفوع + إجمالي اللترات + عدد مرات التعبئة + توزيع حسب النوع.
 *   * صيانة الشهر: عدد الأعمال التي أُكملت فيه.
 * يجمع الأشهر التي فيها نشاط فقط، الأحدث أولاً.
 */
object Reports {

    /**
     * @param ymOf مفتاح الشهر لطابع زمني (مثل `2026-07`).
     */
    fun monthly(
        trips: List<TripRec>,
        fills: List<FillRec>,
        maintDoneMs: List<Long>,
        ymOf: (Long) -> String,
    ): List<MonthReport> {
        // A month appears only if at least one record maps to it. Descending string order is
        // newest-first only for fixed-width keys such as 2026-07. For example, keys 2026-07,
        // 2026-05, 2026-07 give [2026-07, 2026-05].
        val months = (trips.map { ymOf(it.startMs) } +
                      fills.map { ymOf(it.timeMs) } +
                      maintDoneMs.map { ymOf(it) })
            .toSortedSet().reversed() // أحدث شهر أولاً

        return months.map { ym ->
            val mTrips = trips.filter { ymOf(it.startMs) == ym }
            val mFills = fills.filter { ymOf(it.timeMs) == ym }
            MonthReport(
                ym = ym,
                trips = mTrips.size,
                km = mTrips.sumOf { it.distanceKm },
                drivingMin = mTrips.sumOf { it.movingS } / 60,
                fuelPaid = mFills.sumOf { it.paid },
                liters = mFills.sumOf { it.liters },
                fills = mFills.size,
                byGrade = mFills.groupBy { it.grade?.key ?: "?" }.mapValues { (_, v) -> v.sumOf { it.paid } },
                maintDone = maintDoneMs.count { ymOf(it) == ym },
            )
        }
    }
}
