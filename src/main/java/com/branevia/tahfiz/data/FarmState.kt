/*
 * Holds one farm's state as an immutable value. A default instance starts with MAX_PLOTS default
 * plots, no animals, an empty barn map of string keys to counts, both flags off, and every day
 * marker and counter at zero except levelSeen at one.
 */
package com.branevia.tahfiz.data

data class FarmState(
    val plots: List<Plot> = List(MAX_PLOTS) { Plot() },
    val animals: List<Animal> = emptyList(),
    val barn: Map<String, Int> = emptyMap(),
    val rainDay: Long = 0L,
    val sprinkler: Boolean = false,
    val sprinklerAt: Long = 0L,
    val dog: Boolean = false,
    val ordersDay: Long = 0L,
    val ordersDone: Set<Int> = emptySet(),
    val levelSeen: Int = 1,
    val harvests: Int = 0,
    val earned: Int = 0,
    val bonusDay: Long = 0L,
    val earnDay: Long = 0L,
    val earnToday: Int = 0,
)
