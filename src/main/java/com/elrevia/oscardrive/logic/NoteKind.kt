/*
 * Lists the three kinds a NoteAction can carry: REMIND, TASK or NOTE.
 */
package com.elrevia.oscardrive.logic

enum class NoteKind {
    REMIND,
    TASK,
    NOTE
}
