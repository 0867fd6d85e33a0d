/*
 * Immutable order: id, counts needed per string key, coins, and ayatToday defaulting to zero.
 */
package com.branevia.tahfiz.data

data class Order(
    val id: Int,
    val need: Map<String, Int>,
    val coins: Int,
    val ayatToday: Int = 0,
)
