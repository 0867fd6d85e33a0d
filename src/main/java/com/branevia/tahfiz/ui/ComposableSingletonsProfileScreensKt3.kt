package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * With no receiver, it fits slots typed as plain () -> Unit, not RowScope content.
 */
private val lambda462499038: @Composable () -> Unit = { Text(tr("الاسم"), fontFamily = cairo) }
