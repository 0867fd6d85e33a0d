/*
 * Immutable item with id, emoji, name, price and Cat; color and only are optional.
 */
package com.branevia.tahfiz.data

data class Item(
    val id: String,
    val emoji: String,
    val name: String,
    val price: Int,
    val cat: Cat,
    val color: Long = 0L,
    val only: Char? = null,
)
