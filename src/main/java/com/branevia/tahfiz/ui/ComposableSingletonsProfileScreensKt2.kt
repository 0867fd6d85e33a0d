package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * The text goes through tr on every invocation and is not cached at load.
 */
internal val lambda1989849159: @Composable () -> Unit = { Text(tr("رمز الأهل 🔒"), fontFamily = cairo) }
