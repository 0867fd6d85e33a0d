/*
 * Bold title lambda for a reward-screen prompt addressed to the family, with its text passed
 * through tr and shown in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

val RewardScreensFamilyQuestion: @Composable () -> Unit = {
                Text(
                    tr("👨‍👩‍👧 سؤال للأهل"),
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairo
                )
            }
