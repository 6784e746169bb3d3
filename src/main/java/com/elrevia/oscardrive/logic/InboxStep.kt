/*
 * Models the outcomes of handling one inbox entry: a fuel fill, a named map location, a note with
 * optional due time and place, or skipping it.
 */
package com.elrevia.oscardrive.logic

sealed class InboxStep {
    data class Fill(val liters: Double, val paid: Double, val full: Boolean, val gradeKey: String?, val odoKm: Int?) : InboxStep()
    data class Place(val name: String, val lat: Double, val lng: Double) : InboxStep()
    data class Note(val kind: String, val text: String, val dueMs: Long? = null, val place: String? = null) : InboxStep()
    object Skip : InboxStep()
}
