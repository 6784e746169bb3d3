package com.elrevia.oscardrive.logic

/**
 * Event kinds, each carrying its Arabic display label in ar.
 */
enum class HarshType(val ar: String) {
    BRAKE("فرملة مفاجئة"),
    ACCEL("تسارع مفاجئ")
}
