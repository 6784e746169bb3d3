/*
 * Keeps a sliding time window of GPS fixes and reports fix rate plus mean and 90th-percentile
 * accuracy. Two parallel deques hold timestamps and accuracies and are always pushed and popped
 * together, so index i in one matches index i in the other. Both methods synchronize on the
 * instance, so add and summary may run on different threads.
 */
package com.elrevia.oscardrive.logic

/**
 * Rolling fix-rate + accuracy meter. Pure:
 * feed it (time, accuracy) per fix, ask for the current summary with a
 * clock value — no android dependencies.
 */
class GpsStats(private val windowMs: Long = 60_000) {

    data class Summary(
        val fixes: Int,
        val perSec: Double,
        val avgAccM: Double?,
        val p90AccM: Double?,
    )

    private val timestamps = ArrayDeque<Long>()
    private val accuracies = ArrayDeque<Float?>()

    @Synchronized
    fun add(nowMs: Long, accuracyM: Float?) {
        timestamps.addLast(nowMs)
        accuracies.addLast(accuracyM)
        /**
         * Eviction is relative to the new fix's time only, so stale entries can linger until the
         * next add; summary therefore filters again.
         */
        while (timestamps.isNotEmpty() && nowMs - timestamps.first() > windowMs) {
            timestamps.removeFirst()
            accuracies.removeFirst()
        }
    }

    @Synchronized
    fun summary(nowMs: Long): Summary {
        val idx = timestamps.indices.filter { nowMs - timestamps[it] <= windowMs }
        if (idx.isEmpty()) return Summary(0, 0.0, null, null)
        // Rate over the span we actually observed (avoids a cold-start
        // penalty before the window fills).
        val span = maxOf(1_000L, nowMs - timestamps[idx.first()])
        // Fixes without accuracy still count toward fixes and rate but are excluded from the
        // averages.
        val accs = idx.mapNotNull { accuracies[it]?.toDouble() }.sorted()
        return Summary(
            fixes = idx.size,
            perSec = idx.size * 1000.0 / span,
            avgAccM = if (accs.isEmpty()) null else accs.average(),
            p90AccM = if (accs.isEmpty()) null
            else accs[minOf(accs.size - 1, (accs.size * 0.9).toInt())],
        )
    }
}
