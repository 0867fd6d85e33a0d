/*
 * Bold rate-now label for a reward-screen button, passed through tr and drawn in cairo; the
 * RowScope receiver fits it into a button content slot.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

val RewardScreensRateNowButton: @Composable RowScope.() -> Unit = {
            Text(
                tr("⭐ قيّموا الآن"),
                fontWeight = FontWeight.Bold,
                fontFamily = cairo
            )
        }
