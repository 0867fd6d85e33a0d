/*
 * Shows the Arabic label for the parents' PIN, passed through tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
internal fun ParentPinLabel() {
    Text(tr("رمز الأهل"), fontFamily = cairo)
}
