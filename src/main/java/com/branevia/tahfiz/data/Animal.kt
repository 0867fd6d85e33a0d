package com.branevia.tahfiz.data

/** حيوان مملوك يدر منتجاً دورياً. */
data class Animal(
    val id: String,
    val type: String,
    val readyAt: Long = 0,
    val needSince: Long = 0,
    val dead: Boolean = false,
)
