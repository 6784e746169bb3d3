/*
 * Sorts NearbyResult items by Geo.distanceM from the fixed from point, nearest first. Each
 * comparison recomputes both distances.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.NearbyResult

class NearbyListComparator<T>(private val from: Pair<Double, Double>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ra = a as NearbyResult
        val rb = b as NearbyResult
        fun d(r: NearbyResult) = Geo.distanceM(from.first, from.second, r.lat, r.lng)
        return compareValues(d(ra), d(rb))
    }
}
