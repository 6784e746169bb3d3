/*
 * The guard's rules, with no Android in them. Arm state is kept here and mirrored by Guard into
 * prefs. After a boot an armed car waits for the owner's PIN: a good PIN (or arming from inside the
 * car) authorizes the session, no PIN within PIN_WAIT_MS is reported once, and an armed car that
 * moves before it is authorized raises ARMED_MOVE once. Every method returns the events to store.
 */
package com.elrevia.oscardrive.logic

class SecurityLogic {
    enum class Kind(val key: String) {
        BOOT("boot"), ARMED("armed"), DISARMED("disarmed"), PIN_OK("pin_ok"), PIN_FAIL("pin_fail"),
        NO_PIN("no_pin"), ARMED_MOVE("armed_move"),
    }

    /** lat/lng are null when the event has no position of its own. */
    class Event(val kind: Kind, val lat: Double? = null, val lng: Double? = null)

    @Volatile var armed = false
        private set
    private var authorized = false
    private var alarmed = false
    private var bootMs = 0L
    private var noPinTold = false
    private var anchor: Pair<Double, Double>? = null

    fun onBoot(nowMs: Long, armed: Boolean): List<Event> {
        this.armed = armed
        authorized = false; alarmed = false; noPinTold = false; anchor = null
        bootMs = nowMs
        return listOf(Event(Kind.BOOT))
    }

    fun onPin(ok: Boolean): List<Event> {
        if (ok) authorized = true
        return listOf(Event(if (ok) Kind.PIN_OK else Kind.PIN_FAIL))
    }

    /** tellCar = false for a change that came from the server, so nothing is echoed back. */
    fun setArmed(armed: Boolean, tellCar: Boolean): List<Event> {
        this.armed = armed
        alarmed = false; anchor = null
        return if (tellCar) listOf(Event(if (armed) Kind.ARMED else Kind.DISARMED)) else emptyList()
    }

    fun onFix(nowMs: Long, lat: Double, lng: Double, kmh: Float, accM: Float?): List<Event> {
        if (!armed || authorized || alarmed || (accM != null && accM > MAX_ACC_M)) return emptyList()
        val a = anchor ?: (lat to lng).also { anchor = it }
        if (kmh < MOVE_KMH && Geo.distanceM(a.first, a.second, lat, lng) < MOVE_M) return emptyList()
        alarmed = true
        return listOf(Event(Kind.ARMED_MOVE, lat, lng))
    }

    fun tick(nowMs: Long): List<Event> {
        if (!armed || authorized || noPinTold || nowMs - bootMs < PIN_WAIT_MS) return emptyList()
        noPinTold = true
        return listOf(Event(Kind.NO_PIN))
    }

    companion object {
        const val MOVE_KMH = 10f
        const val MOVE_M = 100.0
        const val MAX_ACC_M = 50f
        const val PIN_WAIT_MS = 60_000L
    }
}
