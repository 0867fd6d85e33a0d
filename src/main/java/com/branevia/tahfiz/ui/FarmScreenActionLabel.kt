/*
 * Renders the close caption through tr in the cairo font; callable only within a RowScope.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
fun RowScope.FarmScreenActionLabel() {
    Text(
        tr("إغلاق"),
        fontFamily = cairo
    )
}
