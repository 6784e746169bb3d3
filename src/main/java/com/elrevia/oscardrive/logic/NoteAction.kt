package com.elrevia.oscardrive.logic

/** A spoken note: its [kind], [text], an optional due time and an optional place. */
data class NoteAction(
    val kind: NoteKind,
    val text: String,
    val dueMs: Long? = null,
    val place: String? = null
)
