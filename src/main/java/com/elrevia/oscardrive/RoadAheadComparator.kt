/*
 * Orders Pair items by their Double second element, smallest first.
 */
package com.elrevia.oscardrive

class RoadAheadComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, Double>).second, (b as Pair<*, Double>).second)
}
