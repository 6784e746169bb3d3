package com.elrevia.oscardrive.logic

/** تقرير شهري موحّد: رحلات + محروقات + صيانة. */
data class MonthReport(
    val ym: String,
    val trips: Int,
    val km: Double,
    val drivingMin: Long,
    val fuelPaid: Double,
    val liters: Double,
    val fills: Int,
    val byGrade: Map<String, Double>,
    val maintDone: Int
) {
    /** تكلفة الكم الواحد من المحروقات — null إن لم تكن هناك مسافة أو مبالغ مدفوعة. */
    val costPerKm: Double? get() = if (km > 0.0 && fuelPaid > 0.0) fuelPaid / km else null
}
