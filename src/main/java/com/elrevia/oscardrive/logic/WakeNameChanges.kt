/*
 * The user's edits kept on top of the default wake names.
 */
package com.elrevia.oscardrive.logic

data class WakeNameChanges(
    val added: List<String>,
    val removed: List<String>,
)
