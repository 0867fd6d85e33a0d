/*
 * Shows the Arabic cancel label, passed through tr, in the cairo font; it needs a RowScope
 * receiver.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun RowScope.CancelButtonText() {
    Text(tr("إلغاء"), fontFamily = cairo)
}
