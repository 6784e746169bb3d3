/*
 * Tracks at most one open road capture in `current`. `begin` opens it, `cameraDone` and `confirm`
 * fill it in either order, and `finishIfReady` closes it and starts the cooldown. `discard` and
 * `sweep` drop only unconfirmed items, so a confirmed item always waits until it can finish.
 */
package com.elrevia.oscardrive.logic

/**
 * Provisional road captures that are not confirmed yet.
 *
 * An item is started with the [Fix] taken at the moment of detection. The
 * camera result arrives asynchronously via [cameraDone]; the item becomes
 * final only after [confirm] accepts a road id within the TTL and
 * [finishIfReady] sees both the camera and the confirmation.
 *
 * This class owns only the transient state (TTL, cooldown, the image);
 * persisting a finished item is left to the caller.
 */
class ProvisionalCapture(
    private val ttlMs: Long = TTL_MS,
    private val cooldownMs: Long = COOLDOWN_MS,
) {
    /** Location and motion snapshot taken at [atMs]. */
    data class Fix(
        val atMs: Long, val lat: Double?, val lng: Double?,
        val headingDeg: Float?, val speedKmh: Float?, val accuracyM: Float?,
        val altitudeM: Double?,
    ) { val hasPlace get() = lat != null && lng != null }

    class Item(val kind: String, val fix: Fix) {
        var jpg: ByteArray? = null
            internal set
        var orientation: Int = 0
            internal set
        var camError: String? = null
            internal set
        var camDone = false
            internal set
        var confirmed: String? = null   // id that confirmed the item
            internal set
        var finished = false            // true = resolved (done or discarded)
            internal set
    }

    var current: Item? = null
        private set
    /**
     * Half of Long.MIN_VALUE keeps `atMs - lastFinishMs` a large positive number without overflow,
     * so the first `begin` is never inside the cooldown.
     */
    private var lastFinishMs = Long.MIN_VALUE / 2

    /**
     * Starts a new item; null = ignored (not a road kind, an open item still
     * pending, or still inside the cooldown after the last finish).
     */
    fun begin(kind: String, fix: Fix): Item? {
        if (!RoadVoice.isRoad(kind)) return null
        sweep(fix.atMs)
        val cur = current
        if (cur != null && !cur.finished) return null
        // With a finish at 10_000 and a 4_000 ms cooldown, a begin at 12_000 (difference 2_000) is
        // blocked and one at 14_000 passes; a negative difference also passes.
        if (fix.atMs - lastFinishMs in 0 until cooldownMs) return null
        val it = Item(kind, fix)
        current = it
        return it
    }

    /** Camera result -> stored on the current item; no image records an error. */
    fun cameraDone(item: Item, jpg: ByteArray?, orientation: Int, error: String?) {
        // The flag is set before the staleness check, so even an item that is no longer current
        // records that its camera finished.
        item.camDone = true
        if (item.finished || current !== item) return
        item.jpg = jpg
        item.orientation = orientation
        item.camError = if (jpg == null) error ?: "الكاميرا مش متاحة" else null
    }

    /**
     * Confirms the open item if it is still within the TTL; the caller then
     * calls finishIfReady.
     */
    fun confirm(id: String, nowMs: Long): Item? {
        val cur = current ?: return null
        // A non-road id cancels the open item, but `discard` leaves an already confirmed one in
        // place.
        if (!RoadVoice.isRoad(id)) {
            discard()
            return null
        }
        if (cur.finished || cur.confirmed != null) return null
        // With a fix at 1_000 and a 15_000 ms TTL, a confirmation at 16_000 (age 15_000) or at a
        // time earlier than the fix discards the item.
        if (nowMs - cur.fix.atMs !in 0 until ttlMs) {
            discard()
            return null
        }
        cur.confirmed = id
        return cur
    }

    /** Takes the item once camera+confirmation are present (true only once). */
    fun finishIfReady(item: Item, nowMs: Long): Boolean {
        // Both the confirmation and the camera result must be in, so whichever arrives last
        // triggers the finish; a second call returns false.
        if (item.finished || item.confirmed == null || !item.camDone) return false
        if (current !== item) return false
        item.finished = true
        // The cooldown is measured from this finish time, not from when the item began.
        lastFinishMs = nowMs
        current = null
        return true
    }

    fun discard() {
        val cur = current ?: return
        // Confirmed items only leave through `finishIfReady`.
        if (cur.confirmed != null && !cur.finished) return  // confirmed items are kept
        cur.finished = true
        cur.jpg = null
        current = null
    }

    /** Discards an unconfirmed item older than the TTL. */
    fun sweep(nowMs: Long) {
        val cur = current ?: return
        // Measured from the fix time, the same clock `confirm` uses.
        if (!cur.finished && cur.confirmed == null && nowMs - cur.fix.atMs >= ttlMs) discard()
    }

    companion object {
        const val TTL_MS = 15_000L
        const val COOLDOWN_MS = 4_000L   // no new capture right after a finish
    }
}
