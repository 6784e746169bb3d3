/*
 * Holds the fixed set of road-alert sound ids.
 */
package com.elrevia.oscardrive.logic

/**
 * معرّفات أصوات تنبيهات الطريق.
 */
object RoadVoice {

    /** معرّفات أصوات الطريق. */
    val IDS = setOf("road.shot", "road.bump", "road.pothole",
        "road.bump1", "road.pothole1")

    /**
     * A null id is never a road id.
     */
    fun isRoad(id: String?): Boolean = id != null && id in IDS
}
