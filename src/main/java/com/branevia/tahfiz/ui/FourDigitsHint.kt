/*
 * Shows an Arabic hint asking for at least four digits, via tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
internal fun FourDigitsHint() {
    Text(tr("٤ أرقام على الأقل"), fontFamily = cairo)
}
