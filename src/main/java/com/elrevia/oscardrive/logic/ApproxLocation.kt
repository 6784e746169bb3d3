package com.elrevia.oscardrive.logic

import kotlin.math.roundToInt

/**
 * مكان "تقريبي" من الشبكة عند غياب GPS.
 */
object ApproxLocation {
    /** بعد هذه المدة بلا GPS يُقبل مكان الشبكة. */
    const val GPS_STALE_MS = 20_000L
    /** فوقها يُعتبر مكان الشبكة نفسه قديمًا → لا يُستخدم إطلاقًا. */
    const val NET_MAX_AGE_MS = 120_000L

    /** هل نعتمد مكان الشبكة (تقريبي) بدل مكان GPS القديم/الغائب؟ */
    fun useNetwork(nowMs: Long, lastGpsMs: Long, netMs: Long?): Boolean =
        netMs != null &&
            nowMs - lastGpsMs > GPS_STALE_MS &&
            nowMs - netMs <= NET_MAX_AGE_MS

    /** وسم الموقع التقريبي مع الدقة إن وُجدت. */
    fun label(accuracyM: Float?): String =
        "📶 مكان تقريبى" + (accuracyM?.let { " ±${it.roundToInt()} م" } ?: "")
}
