package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * One shared instance; an identical label in another file is a separate value.
 */
internal val profileScreensCancelLabel: @Composable RowScope.() -> Unit = { Text(tr("إلغاء"), fontFamily = cairo) }

/**
 * The text goes through tr on every invocation and is not cached at load.
 */
internal val profileScreensParentPinTitle: @Composable () -> Unit = { Text(tr("رمز الأهل 🔒"), fontFamily = cairo) }

/**
 * With no receiver, it fits slots typed as plain () -> Unit, not RowScope content.
 */
private val profileScreensNameLabel: @Composable () -> Unit = { Text(tr("الاسم"), fontFamily = cairo) }
