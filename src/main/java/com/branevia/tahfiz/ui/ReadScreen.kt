package com.branevia.tahfiz.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Picks the page colours for the chosen paper style; night mode overrides the paper choice.
private fun look(paper: Int, night: Boolean): Look = if (night) Look(
    Color(0xFF1E1B16), Color(0xFF141210), Color(0xFF6FB39F), Color(0xFF9C8248), Color(0xFFEDE3C8)
) else when (paper) {
    // Only 1 and 2 pick their own style; any other paper value, including out-of-range ones, falls
    // through to the else style.
    1 -> Look(Color(0xFFFFFFFF), Color(0xFFEDEDED), Color(0xFF0E5C4E), Color(0xFFC9A24B), Color(0xFF111111))
    // All day styles share the same third colour; only night mode changes it.
    2 -> Look(Color(0xFFEFF6EA), Color(0xFFDCEBD3), Color(0xFF0E5C4E), Color(0xFFB08A3E), Color(0xFF15201A))
    else -> Look(Color(0xFFFBF5E6), Color(0xFFF1E6C8), Color(0xFF0E5C4E), Color(0xFFC9A24B), Color(0xFF1B1B1B))
}

@Composable
fun ReadScreen(startSurah: Int) {
    Rtl { ReadScreenBody(startSurah) }
}
