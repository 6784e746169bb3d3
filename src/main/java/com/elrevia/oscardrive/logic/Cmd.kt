/*
 * Closed set of recognized voice commands. Hazard and destination commands carry data; the rest
 * are singletons, with Unknown for unrecognized speech.
 */
package com.elrevia.oscardrive.logic

/**
 * Cmd — الأوامر الصوتية المعروفة.
 */
sealed class Cmd {
    data class MarkHazard(val type: HazardType) : Cmd()
    object FindCar : Cmd()
    object Park : Cmd()
    object NearestFuel : Cmd()
    object OpenMap : Cmd()
    object Music : Cmd()
    data class GoTo(val place: String) : Cmd()
    object Emergency : Cmd()
    object Unknown : Cmd()
}
