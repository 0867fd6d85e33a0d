/*
 * Shows the Arabic label for the number of fasting days, via tr, in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
internal fun FastingDaysLabel() {
    Text(tr("عدد أيام الصيام"), fontFamily = cairo)
}
