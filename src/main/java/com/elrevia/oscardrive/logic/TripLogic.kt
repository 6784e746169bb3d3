/*
 * Turns a stream of GPS fixes into trips. onFix updates the position and heading on every fix.
 * Only fixes that are accurate enough can start a trip or add distance and moving time. A trip
 * starts at START_KMH and stays open until onTick sees stopEndMs pass with no movement, or until
 * forceEnd is called. Either way, end() builds a Summary and drops trips shorter than MIN_TRIP_M.
 * The observable fields keep the last trip's values until the next trip starts.
 */
package com.elrevia.oscardrive.logic

/**
 * Lógica de viaje en Kotlin puro (sin Android): detecta inicio y fin de un
 * viaje a partir de los fixes del GPS y acumula distancia, tiempo en
 * movimiento y velocidad máxima.
 *
 *  - la distancia se suma de ancla a ancla, solo con fixes confiables en movimiento;
 *  - gaps largos entre fixes no suman tiempo en movimiento;
 *  - saltos imposibles (>70 m/s entre fixes confiables) se descartan;
 *  - el rumbo solo se toma del GPS en marcha y con fix confiable.
 */
class TripLogic(private val stopEndMs: Long = STOP_END_MS) {

    /** Resumen de un viaje terminado. */
    data class Summary(
        val startMs: Long,
        val endMs: Long,
        val distanceM: Double,
        val movingS: Long,
        val maxKmh: Float,
        val startLat: Double,
        val startLng: Double,
        val endLat: Double,
        val endLng: Double,
    ) {
        /**
         * Converts m/s to km/h with the factor 3.6: 1000 m in 100 s gives 36. It returns 0 when
         * there is no moving time, to avoid dividing by zero.
         */
        val avgKmh: Float get() = if (movingS > 0) (distanceM / movingS * 3.6).toFloat() else 0f
        /**
         * Covers everything from start to the last moving fix, including stops along the way.
         */
        val totalS: Long get() = (endMs - startMs) / 1000
    }

    // ───────── estado observable ─────────
    var active = false
        private set
    var startMs = 0L
        private set
    /** Recorrido en metros (solo avanza con fixes confiables en movimiento). */
    var distanceM = 0.0
        private set
    var movingMs = 0L
        private set
    var maxKmh = 0f
        private set
    var lastLat: Double? = null
        private set
    var lastLng: Double? = null
        private set
    /** Rumbo de conducción dado por el GPS; null mientras no haya uno confiable. */
    var headingDeg: Float? = null
        private set

    // estado interno
    private var lastFixMs = 0L
    /**
     * Last fix at MOVING_KMH or faster. Both the stop timeout and the trip's end time are taken
     * from it.
     */
    private var lastMoveMs = 0L
    /**
     * Point that distance is measured from. It is cleared when a trip ends.
     */
    private var anchorLat: Double? = null
    private var anchorLng: Double? = null
    private var anchorMs = 0L
    private var startLat = 0.0
    private var startLng = 0.0

    val avgKmh: Float get() = if (movingMs > 0) (distanceM / (movingMs / 1000.0) * 3.6).toFloat() else 0f

    /** Un fix del GPS. [kmh] = velocidad GPS; null si no se conoce. [bearing] solo
     *  se toma como rumbo de conducción si la velocidad es ≥5 km/h y el fix es
     *  confiable (debajo no hay rumbo confiable). */
    fun onFix(timeMs: Long, lat: Double, lng: Double, kmh: Float?, accuracyM: Float?, bearing: Float?) {
        lastLat = lat
        lastLng = lng
        // A fix with no accuracy value is treated as reliable.
        val reliable = accuracyM == null || accuracyM <= MAX_ACCURACY_M
        // An unknown speed counts as 0, so that fix can neither start a trip nor count as
        // movement.
        val speed = kmh ?: 0f
        // Heading is updated even while no trip is active.
        if (bearing != null && speed >= HEADING_MIN_KMH && reliable) headingDeg = bearing

        // An unreliable fix still moves lastFixMs forward, so the next moving fix only counts the
        // time since this one.
        if (!reliable) {
            lastFixMs = timeMs
            return
        }

        // Starting a trip resets every counter. Until then, the previous trip's values stay
        // readable.
        if (!active) {
            if (speed >= START_KMH) {           // arranca con velocidad real
                active = true
                startMs = timeMs
                startLat = lat
                startLng = lng
                distanceM = 0.0
                movingMs = 0L
                maxKmh = speed
                anchorLat = lat
                anchorLng = lng
                anchorMs = timeMs
                lastMoveMs = timeMs
            }
            lastFixMs = timeMs
            return
        }

        // en viaje: ¿en movimiento?
        if (speed >= MOVING_KMH) {
            lastMoveMs = timeMs
            if (speed > maxKmh) maxKmh = speed
            val dtMs = timeMs - lastFixMs
            // Only gaps of 1 to 5000 ms are added. Fixes 4 s apart add 4000 ms; fixes 8 s apart
            // add nothing. A duplicate or backwards timestamp also adds nothing.
            if (dtMs in 1..MAX_GAP_MS) movingMs += dtMs
            // distancia de ancla a ancla; los saltos imposibles no suman
            val aLat = anchorLat
            val aLng = anchorLng
            if (aLat != null && aLng != null) {
                val d = Geo.distanceM(aLat, aLng, lat, lng)
                val dt = (timeMs - anchorMs) / 1000.0
                // 800 m in 10 s is 80 m/s, which is above 70, so it is skipped. When dt is 0 or
                // less, the distance is always added.
                val impossible = dt > 0 && d / dt > MAX_JUMP_MPS
                if (!impossible) distanceM += d
            }
            // The anchor moves to the new point even after a skipped jump, so the next segment
            // starts from here.
            anchorLat = lat
            anchorLng = lng
            anchorMs = timeMs
        } else {
            // The anchor's position is kept. Any drift while stopped is measured from it once
            // movement resumes.
            anchorMs = timeMs   // parado: resetear la ventana de velocidad (el tiempo parado no se integra)
        }
        lastFixMs = timeMs
    }

    /** Cierra el viaje si lleva ≥stopEndMs parado. */
    fun onTick(nowMs: Long): Summary? {
        // Must be called regularly for a trip to close. Because the end time is lastMoveMs, the
        // final stop is not part of the trip.
        if (active && nowMs - lastMoveMs >= stopEndMs) return end(lastMoveMs)
        return null
    }

    /** Fin forzado del viaje. */
    fun forceEnd(): Summary? = if (active) end(lastMoveMs) else null

    /**
     * The trip is closed and the anchor cleared even when the summary is then discarded. The end
     * point is the latest fix received, whether reliable or not.
     */
    private fun end(endMs: Long): Summary? {
        active = false
        val s = Summary(
            startMs = startMs, endMs = endMs, distanceM = distanceM,
            movingS = movingMs / 1000, maxKmh = maxKmh,
            startLat = startLat, startLng = startLng,
            endLat = lastLat ?: startLat, endLng = lastLng ?: startLng,
        )
        anchorLat = null
        anchorLng = null
        // A trip under 200 m returns null, but it still counts as ended.
        return s.takeIf { it.distanceM >= MIN_TRIP_M }   // viajes cortos se descartan
    }

    companion object {
        const val MOVING_KMH = 3f           // desde aquí = en movimiento
        const val START_KMH = 8f            // velocidad real mínima para arrancar un viaje
        const val HEADING_MIN_KMH = 5f      // velocidad mínima para tomar el rumbo
        const val MAX_GAP_MS = 5_000L       // huecos mayores no suman tiempo en movimiento
        const val MAX_ACCURACY_M = 30f      // fixes menos precisos no acumulan nada
        const val MAX_JUMP_MPS = 70.0       // 252 km/h: más rápido que esto = imposible = ruido
        const val MIN_TRIP_M = 200.0        // viajes más cortos se descartan
        const val STOP_END_MS = 180_000L    // 3 min parado cierran el viaje
    }
}
