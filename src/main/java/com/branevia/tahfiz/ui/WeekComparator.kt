/*
 * Orders profiles by weekly count, highest first, treating ids missing from the map as zero.
 */
package com.branevia.tahfiz.ui

import com.branevia.tahfiz.data.Profile

class WeekComparator(private val week: Map<Any, Int>) :

        Comparator<Profile> {

    override fun compare(a: Profile, b: Profile): Int {
        return compareValues(
                week[b.id] ?: 0,
                week[a.id] ?: 0
        )
    }
}
