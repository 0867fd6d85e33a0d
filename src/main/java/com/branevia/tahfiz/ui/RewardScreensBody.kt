/*
 * Reward screen message for an empty garden, saying each memorized surah grows a rose and the
 * store sells trees and animals.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr

/**
 * The \n splits the message into two lines, and fillMaxWidth with centered alignment centers both
 * across the full width at 16 sp.
 */
val RewardScreensBody: @Composable () -> Unit = {
                Text(
                    tr("حديقتك فارغة الآن 🌱\nكل سورة تحفظها تُنبت وردة، ومن المتجر تقدر تشتري أشجاراً وحيوانات!"),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = cairo
                )
            }
