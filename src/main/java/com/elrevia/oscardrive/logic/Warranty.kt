/*
 * Finds the next unfinished milestone; the remaining km goes negative once passed, so milestone
 * 1000 at odoKm 1200 gives -200.
 */
package com.elrevia.oscardrive.logic

object Warranty {
    val EXAMPLE = listOf(1000, 5000, 10000, 20000, 30000, 40000)

    /** First milestone not in [done] + km remaining to it. null = all done. */
    fun next(milestones: List<Int>, done: Set<Int>, odoKm: Int): Pair<Int, Int>? =
        milestones.sorted().firstOrNull { it !in done }?.let { it to (it - odoKm) }
}
