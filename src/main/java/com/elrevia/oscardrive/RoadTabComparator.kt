/*
 * Sorts Hazard items by distance from pos, nearest first. Distances are recomputed on every
 * comparison, and a null pos throws NullPointerException.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.Hazard

class RoadTabComparator<T>(private val pos: Pair<Double, Double>?) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ha = a as Hazard; val hb = b as Hazard
        fun d(h: Hazard) = Geo.distanceM(pos!!.first, pos.second, h.lat, h.lng)
        return compareValues(d(ha), d(hb))
    }
}
