/*
 * Orders Pair items by the status ordinal of their MaintResult, with the highest ordinal first.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.MaintResult

class CarTabComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, MaintResult>).second.status.ordinal * -1, (b as Pair<*, MaintResult>).second.status.ordinal * -1)
}
