/*
 * Shows an Arabic hint for entering a gift, with example gifts, via tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
internal fun GiftHint() {
    Text(tr("الهدية (مثلاً: ملابس العيد، لعبة)"), fontFamily = cairo)
}
