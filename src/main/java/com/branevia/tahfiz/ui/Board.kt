/*
 * Bundles a list of top rows, an optional rank, a total and an off flag.
 */
package com.branevia.tahfiz.ui

data class Board(
    val top: List<HeroRow>,
    val myRank: Int?,
    val total: Int,
    val off: Boolean,
)
