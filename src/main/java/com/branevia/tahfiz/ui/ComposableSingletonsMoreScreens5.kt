/*
 * Holds one reusable composable that shows the Arabic required-stars label in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreens5 {
    val requiredStarsLabel: @Composable () -> Unit = {
        Text(tr("عدد النجوم المطلوب"), fontFamily = cairo)
    }
}
