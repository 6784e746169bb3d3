/*
 * Orders Pair items by the status ordinal of their MaintResult, with the highest ordinal first.
 */
package com.elrevia.oscardrive

import com.elrevia.oscardrive.logic.MaintResult

class CarTabComparator : Comparator<Pair<*, MaintResult>> {
    override fun compare(a: Pair<*, MaintResult>, b: Pair<*, MaintResult>): Int =
        compareValues(-a.second.status.ordinal, -b.second.status.ordinal)
}
