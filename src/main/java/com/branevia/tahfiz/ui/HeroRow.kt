/*
 * Plain immutable value holder for one row: two integers, two strings and a flag.
 */
package com.branevia.tahfiz.ui

data class HeroRow(val r: Int, val pts: Int, val name: String, val av: String, val me: Boolean)
