/*
 * Later label for a reward-screen button, passed through tr in cairo; RowScope fits a button
 * content slot.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val RewardScreensLaterButton: @Composable RowScope.() -> Unit = {
            Text(tr("لاحقاً"), fontFamily = cairo)
        }
