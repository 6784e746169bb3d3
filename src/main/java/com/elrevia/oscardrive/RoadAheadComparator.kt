/*
 * Orders Pair items by their Double second element, smallest first.
 */
package com.elrevia.oscardrive

class RoadAheadComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int =
        compareValues(a.second, b.second)
}
