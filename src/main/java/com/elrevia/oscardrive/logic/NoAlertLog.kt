/*
 * Keeps only the 30 newest lines in memory, newest first, with synchronized add and snapshot
 * reads.
 */
package com.elrevia.oscardrive.logic

/** In-memory log of the latest 30 lines, newest first. */
object NoAlertLog {
    private val lines = ArrayDeque<String>()

    @Synchronized fun add(line: String) { lines.addFirst(line); while (lines.size > 30) lines.removeLast() }
    @Synchronized fun all(): List<String> = lines.toList()
}
