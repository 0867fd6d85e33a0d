/*
 * Supplies a receiverless composable, created once, that shows a tr-processed Arabic label in
 * Cairo for slot use.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

internal val giftFieldLabel: @Composable () -> Unit = {
    Text(tr("الهدية (مثلاً: نزهة، لعبة)"), fontFamily = Cairo)
}
