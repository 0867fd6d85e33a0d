/*
 * Shows the Arabic save label through tr in cairo; being a private RowScope extension, it needs a
 * row receiver.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun RowScope.SaveActionText() {
    Text(tr("حفظ"), fontFamily = cairo)
}
