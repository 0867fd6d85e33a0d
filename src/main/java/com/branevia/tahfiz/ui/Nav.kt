/*
 * Keeps screen history as an observable snapshot list that starts at Route.Profiles; the last
 * entry is the current screen.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object Nav {
    val stack: SnapshotStateList<Route> = mutableStateListOf<Route>(Route.Profiles)
    val top: Route get() = stack.last()
    fun go(r: Route) { stack.add(r) }
    /**
     * Needs a non-empty stack: after reset or back the stack holds at least one route, so removeAt
     * is given a valid index.
     */
    fun replace(r: Route) { stack.removeAt(stack.lastIndex); stack.add(r) }
    /**
     * Never pops the last route, so top always has an entry; false tells the caller nothing was
     * popped.
     */
    fun back(): Boolean {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            return true
        }
        return false
    }
    fun reset(r: Route) { stack.clear(); stack.add(r) }
}
