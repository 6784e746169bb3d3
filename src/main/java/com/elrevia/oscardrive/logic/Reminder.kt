package com.elrevia.oscardrive.logic

/** A saved reminder, by time OR by place. */
data class Reminder(
    val id: Long,
    val text: String,
    val dueMs: Long?,      // null = no time
    val lat: Double?,      // null = no place
    val lng: Double?,
    val placeName: String?,
    val done: Boolean,
)
