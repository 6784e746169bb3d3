/*
 * Manages wake names as defaults plus user-added and user-removed lists, comparing every name by
 * its VoiceEngine.normalize key. Callers keep the added and removed lists and pass them into add
 * or remove to get the next pair. They feed that pair to effective to get the active list. migrate
 * converts an older single saved list into this pair.
 */
package com.elrevia.oscardrive.logic

object WakeNameSettings {
    /**
     * Names with equal keys count as the same name everywhere below.
     */
    private fun key(name: String) = VoiceEngine.normalize(name)

    fun migrate(defaults: List<String>, saved: List<String>): WakeNameChanges {
        val defaultKeys = defaults.map(::key).toSet()
        // Keeps only non-blank saved names that are not defaults, first spelling per key; removed
        // starts empty, so migration hides no default.
        val added = saved
            .filter { key(it).isNotBlank() }
            .filter { key(it) !in defaultKeys }
            .distinctBy(::key)
        return WakeNameChanges(added = added, removed = emptyList())
    }

    fun effective(defaults: List<String>, added: List<String>, removed: List<String>): List<String> {
        val removedKeys = removed.map(::key).toSet()
        val seen = mutableSetOf<String>()
        return (defaults + added).filter { value ->
            val normalized = key(value)
            // seen.add returns false for a repeated key, so defaults beat added entries; if added
            // "a" normalizes like default "A", the result keeps "A" once.
            normalized.isNotBlank() && normalized !in removedKeys && seen.add(normalized)
        }
    }

    fun add(defaults: List<String>, added: List<String>, removed: List<String>, name: String): WakeNameChanges {
        val normalized = key(name)
        if (normalized.isBlank()) return WakeNameChanges(added, removed)
        // Re-adding a default only clears any override for it, restoring it without storing a
        // copy.
        if (normalized in defaults.map(::key).toSet()) {
            return WakeNameChanges(
                added = added.filterNot { key(it) == normalized },
                removed = removed.filterNot { key(it) == normalized },
            )
        }
        // The trimmed spelling is stored once, and the name is also taken out of removed.
        val nextAdded = if (added.any { key(it) == normalized }) added else added + name.trim()
        return WakeNameChanges(nextAdded, removed.filterNot { key(it) == normalized })
    }

    fun remove(defaults: List<String>, added: List<String>, removed: List<String>, name: String): WakeNameChanges {
        val normalized = key(name)
        if (normalized.isBlank()) return WakeNameChanges(added, removed)
        val defaultMatch = defaults.firstOrNull { key(it) == normalized }
        // Defaults can only be hidden through removed, which stores the default's own spelling.
        if (defaultMatch != null) {
            val nextRemoved = if (removed.any { key(it) == normalized }) removed else removed + defaultMatch
            return WakeNameChanges(added.filterNot { key(it) == normalized }, nextRemoved)
        }
        // A non-default name is simply dropped from both lists.
        return WakeNameChanges(
            added = added.filterNot { key(it) == normalized },
            removed = removed.filterNot { key(it) == normalized },
        )
    }
}
