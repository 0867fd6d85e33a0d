/*
 * Holds one reusable label asking for the gift, with examples such as a bicycle or trip.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreens9 {
    val giftLabel: @Composable () -> Unit = {
        Text(tr("الهدية (مثلاً: دراجة، رحلة)"), fontFamily = cairo)
    }
}
