package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * One shared instance; an identical label in another file is a separate value.
 */
internal val lambda1277932962: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }
