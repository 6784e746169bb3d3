/*
 * Decides whether a new track point should be written, using only the time since the last one and
 * the current speed.
 */
package com.elrevia.oscardrive.logic

/**
 * Política de intervalo de la ruta: el criterio es POR TIEMPO y se adapta
 * al movimiento.
 */
object TrackPolicy {
    /** Mientras te mueves (≥ 3 km/h): un fix cada 10 s. */
    const val MOVING_MS = 10_000L
    /** Detenido: un fix cada 60 s. */
    const val STOPPED_MS = 60_000L

    /** ¿Toca escribir un fix nuevo? `kmh` es la velocidad GPS del que entra:
     *  el intervalo se elige solo con ella, sin estado guardado. */
    fun due(lastMs: Long, nowMs: Long, kmh: Float): Boolean {
        val interval = if (kmh >= 3f) MOVING_MS else STOPPED_MS
        // At 2.9 km/h, a fix 30 s after the last one is not due. At 3 km/h the same fix is due.
        return nowMs - lastMs >= interval
    }
}
