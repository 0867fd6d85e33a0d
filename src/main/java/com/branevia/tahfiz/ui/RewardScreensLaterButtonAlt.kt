/*
 * Second lambda with the same later label and style as RewardScreensLaterButton, held as a
 * separate instance.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val RewardScreensLaterButtonAlt: @Composable RowScope.() -> Unit = {
                Text(tr("لاحقاً"), fontFamily = cairo)
            }
