/*
 * Sorts Hazard items by distance from pos, nearest first. Distances are recomputed on every
 * comparison, and a null pos throws NullPointerException.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.Hazard

class RoadTabComparator(private val pos: Pair<Double, Double>?) : Comparator<Hazard> {
    override fun compare(a: Hazard, b: Hazard): Int {
        fun d(h: Hazard) = Geo.distanceM(pos!!.first, pos.second, h.lat, h.lng)
        return compareValues(d(a), d(b))
    }
}
