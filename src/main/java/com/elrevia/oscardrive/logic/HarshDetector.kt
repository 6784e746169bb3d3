/*
 * Turns a stream of GPS speed fixes into harsh-brake and harsh-accel events and counts each kind.
 * onFix buffers samples and compares the newest one with the latest sample that is 2–4 s old.
 * After an event it clears the buffer and starts a 6 s cooldown, and reset wipes all state.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.abs

/**
 * كشف الفرملة/التسارع القاسي من تغيّر السرعة بين العيّنات.
 * نافذة زمنية (مو عيّنات متتالية = ما يتأثر بمعدّل التحديث): نقارن عينة
 * الآن بأحدث عينة عمرها 2-4 ث. تجاوز ثقة عالية = يُتجاهَل. Cooldown 6 ث
 * بين الأحداث (فرملة أو تسارع) عشان ما يكرّر. قياس مشتقّ من السرعة فقط
 * (مو جيروسكوب) = تقدير.
 */
class HarshDetector {
    private data class Sample(val timeMs: Long, val kmh: Float)
    private val buf = ArrayDeque<Sample>()
    private var lastEventMs = 0L
    var brakes = 0
        private set
    var accels = 0
        private set

    fun reset() { buf.clear(); brakes = 0; accels = 0; lastEventMs = 0L }

    fun onFix(timeMs: Long, kmh: Float?, accuracyM: Float?): HarshType? {
        // A missing speed, or an accuracy worse than 25 m, drops the whole history, so a window
        // never spans a bad fix.
        if (kmh == null || (accuracyM != null && accuracyM > MAX_ACC_M)) {
            buf.clear(); return null
        }
        buf.addLast(Sample(timeMs, kmh))
        while (buf.isNotEmpty() && timeMs - buf.first().timeMs > WINDOW_MAX_MS) buf.removeFirst()
        // Takes the newest sample aged 2–4 s; with none, as right after a clear, no event can fire
        // yet.
        val old = buf.lastOrNull { timeMs - it.timeMs in WINDOW_MIN_MS..WINDOW_MAX_MS }
            ?: return null
        val dt = (timeMs - old.timeMs) / 1000f
        // Example: 60→30 km/h over 2 s gives (−30/3.6)/2 ≈ −4.17 m/s², past the −3.5 brake
        // threshold.
        val accelMps2 = ((kmh - old.kmh) / 3.6f) / dt   // سالب = هبوط بالسرعة
        if (abs(accelMps2) > NOISE_MPS2) return null    // ضجيج/قفزة GPS
        if (timeMs - lastEventMs < GAP_MS) return null
        val type = when {
            // Braking checks the earlier speed and accel checks the current one against 20 km/h,
            // so changes at low speed are ignored.
            accelMps2 <= BRAKE_MPS2 && old.kmh >= MIN_KMH -> HarshType.BRAKE
            accelMps2 >= ACCEL_MPS2 && kmh >= MIN_KMH -> HarshType.ACCEL
            else -> return null
        }
        lastEventMs = timeMs
        if (type == HarshType.BRAKE) brakes++ else accels++
        buf.clear()
        return type
    }

    companion object {
        const val WINDOW_MIN_MS = 2000L
        const val WINDOW_MAX_MS = 4000L
        const val BRAKE_MPS2 = -3.5f
        const val ACCEL_MPS2 = 3.0f
        const val NOISE_MPS2 = 9.0f
        const val MIN_KMH = 20f
        const val MAX_ACC_M = 25f
        const val GAP_MS = 6000L
    }
}
