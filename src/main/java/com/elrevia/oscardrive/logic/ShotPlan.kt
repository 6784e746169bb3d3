/*
 * Plans the photos taken while approaching one warned hazard. onDistance gets the distance on each
 * own fix and says when to shoot: inside SHOT_M, at least GAP_MS apart, at most MAX_SHOTS. The plan
 * is done once the hazard is passed (the distance grows PASSED_M past the nearest seen), after
 * MAX_MS, or after the last shot.
 */
package com.elrevia.oscardrive.logic

class ShotPlan(val hazardId: Long, private val startMs: Long) {
    var done = false
        private set
    private var nearestM = Double.MAX_VALUE
    private var lastShotMs = 0L
    private var shots = 0

    fun onDistance(d: Double, nowMs: Long): Boolean {
        if (done) return false
        if (nowMs - startMs > MAX_MS || d > nearestM + PASSED_M) { done = true; return false }
        nearestM = minOf(nearestM, d)
        if (d > SHOT_M || nowMs - lastShotMs < GAP_MS) return false
        lastShotMs = nowMs
        if (++shots >= MAX_SHOTS) done = true
        return true
    }

    companion object {
        const val SHOT_M = 60.0
        const val PASSED_M = 15.0
        const val GAP_MS = 3_000L     // the camera needs its warm-up frames between snaps
        const val MAX_SHOTS = 3
        const val MAX_MS = 60_000L

        /** Shots are for what a photo shows on the road surface. */
        fun wants(type: HazardType) = type == HazardType.BUMP || type == HazardType.POTHOLE
    }
}
