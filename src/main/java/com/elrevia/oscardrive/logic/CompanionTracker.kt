/*
 * Scores each companion phone's fixes cycle by cycle against the car's own GPS, speed and heading,
 * and keeps a per-phone score map between calls so that evidence builds up over time. update
 * projects each fix forward by its age, adjusts and clamps the score, and returns Status rows. The
 * companion-object helpers fuse and summary then read only those rows. Scores for phones missing
 * from a cycle are discarded, so a phone that drops out for one call starts again from zero.
 */
package com.elrevia.oscardrive.logic

/**
 * Turns companion phone fixes into a **cross-validated** position without
 * trusting a single signal. Every companion is scored each cycle against the
 * car's own GPS, speed and heading:
 *   +1  it is near the car and agrees with its speed/heading while driving
 *   −2  it is near the car but does not track its motion while driving
 *   −3  it is farther from the car than the combined accuracies allow
 *   reset to 0  it is more than [FAR_M] from the car
 *   −1  its data went stale
 * A companion is trusted only while its score is ≥ [TRUST] and its data is fresh.
 */
class CompanionTracker {

    /**
     * Per-cycle snapshot returned by update; lat and lng hold the projected position rather than
     * the raw fix, and kmh is converted from the fix's m/s.
     */
    data class Status(
        val id: Long,
        val label: String,
        val score: Int,
        val trusted: Boolean,
        val fresh: Boolean,
        val accM: Float,
        /** seconds since that phone last pushed */
        val ageS: Int,
        /** distance from the car, metres (null if stale or the car has no GPS) */
        val distM: Double?,
        val lat: Double = 0.0,
        val lng: Double = 0.0,
        val kmh: Float? = null,
        val headingDeg: Float? = null,
    )

    // id -> rolling confidence score
    private val scores = HashMap<Long, Int>()

    /**
     * Feed one cycle of companion fixes plus the car's own GPS (lat/lng/acc),
     * speed (km/h) and heading (°). Returns each companion's status.
     */
    fun update(
        fixes: List<CompanionFix>,
        carLat: Double?,
        carLng: Double?,
        carAccM: Float?,
        carKmh: Float?,
        carHeading: Float?,
    ): List<Status> {
        val out = ArrayList<Status>(fixes.size)
        for (f in fixes) {
            // A phone seen for the first time starts at 0, so at +1 per agreeing cycle it needs
            // seven fresh, moving, matching cycles before it reaches TRUST.
            var s = scores[f.id] ?: 0
            val fresh = f.ageMs <= FRESH_MS

            // Lead-projected position, used both for the reported position and
            // the near/far evidence below.
            val (pLat, pLng) = project(f)

            // A null car speed counts as 0, so without car speed no phone can gain score, and near
            // phones get 0 from the when below.
            val moving = (carKmh ?: 0f) >= MOVING_KMH
            var dist: Double? = null
            // When the car has no GPS fix, a fresh phone's score is left unchanged and dist stays
            // null.
            if (!fresh) {
                s -= 1
            } else if (carLat != null && carLng != null) {
                val d = Geo.distanceM(carLat, carLng, pLat, pLng)
                dist = d
                // The proximity allowance is both accuracies plus slack; with no car accuracy 20 m
                // is assumed, so a phone reporting 8 m gives 20 + 8 + 15 = 43 m.
                val near = (carAccM ?: 20f) + f.accM + NEAR_EXTRA_M
                // Speed AND heading agreement while moving: a phone can sit close
                // to the car, but it can't track the car's speed/heading to within
                // tolerance unless it is travelling with it.
                val agree = moving &&
                    (f.speedMs == null || Math.abs(f.speedMs * 3.6f - (carKmh ?: 0f)) <= SPEED_TOL_KMH) &&
                    (f.headingDeg == null || carHeading == null ||
                        Geo.angleDiff(f.headingDeg, carHeading) <= HEADING_TOL_DEG)
                // Branches are checked in order, so a phone beyond FAR_M is reset even if it also
                // matches the car's motion; adding -s brings the score to exactly 0.
                s += when {
                    d > FAR_M -> -s // wrong person / different trip — reset
                    d > near -> -3
                    // The car IS moving and this phone matches it:
                    agree -> 1
                    moving -> -2 // near but NOT tracking the car's motion
                    else -> 0
                }
            }
            // Clamping keeps scores in 0..10, so a fully trusted phone at 10 survives one
            // out-of-range cycle (10 − 3 = 7) but not two.
            s = s.coerceIn(0, MAX)
            scores[f.id] = s
            out.add(
                Status(
                    id = f.id,
                    label = f.label,
                    score = s,
                    trusted = s >= TRUST && fresh,
                    fresh = fresh,
                    accM = f.accM,
                    ageS = (f.ageMs / 1000).toInt(),
                    distM = dist,
                    lat = pLat,
                    lng = pLng,
                    kmh = f.speedMs?.let { it * 3.6f },
                    headingDeg = f.headingDeg,
                ),
            )
        }
        // Drop scores for phones that are not in this cycle's fixes.
        val live = fixes.map { it.id }.toSet()
        /**
         * Removing keys through the keySet view changes the map itself, so stale entries don't
         * build up.
         */
        scores.keys.retainAll(live)
        return out
    }

    /**
     * Project a fix forward along its heading by the data's age, so its position
     * stays current when compared to the car. Without a speed or heading the raw
     * fix is returned.
     */
    private fun project(f: CompanionFix): Pair<Double, Double> {
        val sp = f.speedMs ?: return f.lat to f.lng
        val h = f.headingDeg ?: return f.lat to f.lng
        // Distance travelled since the fix was taken, for example 10 m/s at 3 000 ms old gives 30
        // m.
        val d = sp * (f.ageMs / 1000.0)
        val rad = Math.toRadians(h.toDouble())
        // 111320 m per degree of latitude
        val dLat = (d * Math.cos(rad)) / 111320.0
        // Longitude degrees shrink with cos(latitude), so the east component is scaled up to
        // match; heading 0° moves only north and 90° only east.
        val dLng = (d * Math.sin(rad)) / (Math.cos(Math.toRadians(f.lat)) * 111320.0)
        return (f.lat + dLat) to (f.lng + dLng)
    }

    companion object {
        const val FRESH_MS = 5_000L      // a phone push older than this = no signal
        const val TRUST = 7              // consistency score needed to be trusted
        const val MAX = 10
        const val FAR_M = 100.0          // beyond this from the car = not their trip
        const val NEAR_EXTRA_M = 15f     // proximity slack added to the accuracies
        const val MOVING_KMH = 10f       // "we're driving" threshold
        const val SPEED_TOL_KMH = 10f    // phone speed must match the car within this
        const val HEADING_TOL_DEG = 30f  // phone heading must match the car within this

        /**
         * Fuses the car's GPS with the most accurate trusted companion; null when
         * neither has a position.
         */
        fun fuse(carLat: Double?, carLng: Double?, carAccM: Float?, st: List<Status>): Fused? {
            // Only trusted rows compete, and the one with the smallest reported accuracy wins.
            val cands = st.filter { it.trusted }
            val best = cands.minByOrNull { it.accM }
            // Without a car position the best phone is used as it is, including its speed and
            // heading; the result is null if no phone is trusted.
            if (carLat == null || carLng == null) {
                return best?.let { Fused(it.lat, it.lng, it.accM, "الموبايل", it.kmh, it.headingDeg) }
            }
            val ca = carAccM ?: 20f
            if (best == null) return Fused(carLat, carLng, ca, "الشاشة", null, null)
            val d = Geo.distanceM(carLat, carLng, best.lat, best.lng)
            // If the two positions agree within their combined accuracies, they are averaged with
            // inverse-variance weights: a car at 20 m and a phone at 10 m give weights 0.0025 and
            // 0.01, so the phone carries 80% of the weight and the fused accuracy is 1/√0.0125 ≈
            // 8.9 m.
            if (d <= best.accM + ca) {
                val wc = 1.0 / (ca * ca); val wp = 1.0 / (best.accM * best.accM)
                return Fused(
                    (carLat * wc + best.lat * wp) / (wc + wp),
                    (carLng * wc + best.lng * wp) / (wc + wp),
                    (1.0 / Math.sqrt(wc + wp)).toFloat(),
                    "دمج", null, null,
                )
            }
            // When they disagree, the phone wins only if it is at least twice as accurate as the
            // car; otherwise the car position stands.
            if (best.accM <= ca / 2) return Fused(best.lat, best.lng, best.accM, "الموبايل", null, null)
            return Fused(carLat, carLng, ca, "الشاشة", null, null)
        }

        data class Fused(
            val lat: Double,
            val lng: Double,
            val accM: Float,
            val source: String,
            /** Motion only carried when the car has no position of its own. */
            val kmh: Float?,
            val headingDeg: Float?,
        )

        /** Human-readable GPS status line. */
        fun summary(st: List<Status>, carHasGps: Boolean): String {
            val trusted = st.filter { it.trusted }
            val best = trusted.minByOrNull { it.accM }
            /**
             * Cases are ordered by strength of evidence: trusted phones first, then fresh but
             * unproven ones, then connected but stale ones, then the car alone.
             */
            return when {
                trusted.isNotEmpty() && carHasGps ->
                    "📡 الشاشة + ${trusted.size} موبايل (أدق موبايل ${best!!.accM.toInt()} م)"
                trusted.isNotEmpty() ->
                    "📡 GPS الموبايل بس (${best!!.label} · ${best.accM.toInt()} م) — الشاشة مالهاش GPS"
                st.any { it.fresh } ->
                    "📡 ${st.count { it.fresh }} موبايل بيشارك — لسه بنتأكد إنه فى العربية"
                st.isNotEmpty() ->
                    "📡 موبايل متوصّل بس الـGPS بتاعه قديم"
                carHasGps -> "📡 GPS الشاشة بس"
                else -> "📡 مفيش GPS"
            }
        }
    }
}
