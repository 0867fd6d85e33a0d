/*
 * Shows the same Arabic save text as SaveActionText; private to this file and callable only within
 * a RowScope.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun RowScope.SaveButtonText() {
    Text(tr("حفظ"), fontFamily = cairo)
}
