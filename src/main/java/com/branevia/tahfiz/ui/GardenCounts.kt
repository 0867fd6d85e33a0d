/*
 * Shows one centered, full-width line of garden totals: the flower count as passed in, and the
 * plant and animal list sizes.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Item

/**
 * The three numbers fill the template's {0}, {1} and {2} slots in that order.
 */
@Composable
internal fun GardenCounts(flowers: Int, plants: List<Item>, animals: List<Item>) = Text(trf("🌼 {0} وردة من السور • 🌳 {1} نبتة • 🐾 {2} حيوان", ar(flowers), ar(plants.size), ar(animals.size)),
    modifier = Modifier.fillMaxWidth(), fontFamily = cairo, textAlign = TextAlign.Center)
