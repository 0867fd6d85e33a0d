/*
 * Groups five colours (paper, edge, frame, gold, ink) into one palette value.
 */
package com.branevia.tahfiz.ui

import androidx.compose.ui.graphics.Color

data class Look(
        val paper: Color,
        val edge: Color,
        val frame: Color,
        val gold: Color,
        val ink: Color
)
