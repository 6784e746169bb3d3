/*
 * Converts an AI-chosen label and argument into a command id and argument. Only nearby and goto
 * commands keep an argument. Unknown labels and invalid arguments yield null.
 */
package com.elrevia.oscardrive.logic

/**
 * AI → command-id mapping. Returns null for anything that is NOT a device
 * command, including any unknown/omitted label. Nearby kinds are resolved
 * through the shared [Nearby.KINDS] list.
 */
object AiIntent {
    /**
     * A label missing from this map makes toCommand return null, so each new command needs an
     * entry here.
     */
    private val IDS = mapOf(
        "bump" to "road.bump", "bump1" to "road.bump1",
        "pothole" to "road.pothole", "pothole1" to "road.pothole1",
        "radar" to "road.radar", "danger" to "road.danger", "shot" to "road.shot",
        "park" to "park.save", "findpark" to "car.find",
        "fuel" to "nav.fuel", "fuel_list" to "nav.fuel.list", "near" to "nav.near",
        "goto" to "nav.goto", "placecall" to "place.call",
        "fuelleft" to "fuel.left", "maint" to "maint.next",
        "speed" to "info.speed"
    )

    /**
     * @return (commandId, arg) or null if the label is not a device command.
     * A [Nearby] intent without a known kind → null.
     */
    fun toCommand(cmd: String?, arg: String?): Pair<String, String?>? {
        if (cmd == null) return null
        val id = IDS[cmd] ?: return null
        // Blank text and the literal word null count as no argument, so " null " becomes null.
        var a = arg?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
        if (id == "nav.near") {
            // The argument must equal a kind id exactly. On a match it is replaced by that kind's
            // ar value; otherwise the whole command is dropped.
            val kind = Nearby.KINDS
                .firstOrNull { kind -> kind.id == a }
                ?: return null
            a = kind.ar
        } else if (id == "nav.goto") {
            // A goto with no place is rejected rather than sent without a target.
            if (a == null) return null
        } else {
            a = null
        }
        return id to a
    }
}
