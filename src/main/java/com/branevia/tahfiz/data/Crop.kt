/*
 * Immutable catalogue entry for a plantable crop: kind, seed price, stage minutes, sell price and
 * unlock level.
 */
package com.branevia.tahfiz.data

data class Crop(
    val id: String,
    val emoji: String,
    val name: String,
    val kind: CropKind,
    val seed: Int,
    val stageMin: Int,
    val sell: Int,
    val level: Int,
)
