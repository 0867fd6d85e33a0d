package com.branevia.tahfiz.data

// ── المزرعة: حيوانات تنتج منتجاً دورياً ──

/** نوع حيوان (سجل ثابت). */
data class AnimalType(
    val id: String,
    val emoji: String,
    val name: String,
    val price: Int,
    val feed: Int,
    val product: String,
    val productEmoji: String,
    val productName: String,
    val everyMin: Int,
    val sell: Int,
    val level: Int,
)
