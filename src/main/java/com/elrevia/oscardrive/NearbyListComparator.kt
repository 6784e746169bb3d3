/*
 * Sorts NearbyResult items by Geo.distanceM from the fixed from point, nearest first. Each
 * comparison recomputes both distances.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.Geo
import com.elrevia.oscardrive.logic.NearbyResult

class NearbyListComparator(private val from: Pair<Double, Double>) : Comparator<NearbyResult> {
    override fun compare(a: NearbyResult, b: NearbyResult): Int {
        fun d(r: NearbyResult) = Geo.distanceM(from.first, from.second, r.lat, r.lng)
        return compareValues(d(a), d(b))
    }
}
