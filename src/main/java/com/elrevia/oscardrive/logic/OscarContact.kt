package com.elrevia.oscardrive.logic

/**
 * A phone contact: its row [id], display [name] and [phone] number.
 */
data class OscarContact(
    val id: Long,
    val name: String,
    val phone: String,
)
