package com.branevia.tahfiz.core

import androidx.compose.ui.graphics.Color

/** قاعدة تجويدية (وصف ثابت). */
data class Rule(val name: String, val color: Color, val desc: String)
