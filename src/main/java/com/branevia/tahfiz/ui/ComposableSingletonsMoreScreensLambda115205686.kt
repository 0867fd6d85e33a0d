/*
 * Holds one reusable label for the count of prayers performed on time, shown in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreensLambda115205686 {
    val prayersOnTimeLabel: @Composable () -> Unit = {
        Text(tr("عدد الصلوات بوقتها"), fontFamily = cairo)
    }
}
