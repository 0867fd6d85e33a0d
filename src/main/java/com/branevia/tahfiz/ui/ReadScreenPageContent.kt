/*
 * Draws the page at a zero-based pager index, shifted by one, using the reading size and tajweed
 * settings.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.Composable
import com.branevia.tahfiz.data.Settings

@Composable
internal fun ReadScreenPageContent(page: Int, look: Look, settings: Settings) {
    LargePage(page + 1, look, settings.readSize, settings.tajweed, true)
}
