/*
 * Read screen title lambda: the surah-index text, passed through tr, drawn in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val ReadScreenTitle: @Composable () -> Unit = {
    Text(
        text = tr("📑 فهرس السور"),
        fontFamily = cairo
    )
}
