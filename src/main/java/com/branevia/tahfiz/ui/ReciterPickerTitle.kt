/*
 * Bold title lambda for the reciter picker that asks the user to choose a sheikh; the text goes
 * through tr and uses cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

val ReciterPickerTitle: @Composable () -> Unit = {
                Text(
                    tr("🎙 اختر الشيخ"),
                    fontWeight = FontWeight.Bold,
                    fontFamily = cairo
                )
            }
