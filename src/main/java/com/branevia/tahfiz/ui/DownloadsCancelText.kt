package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

/** Cancel button label on the downloads screen. */
val downloadsCancelText: @Composable RowScope.() -> Unit = {
    Text(tr("إلغاء"), fontFamily = cairo)
}
