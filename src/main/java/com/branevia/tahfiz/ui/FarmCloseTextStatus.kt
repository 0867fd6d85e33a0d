/*
 * A third copy of the close label, with the same text, tr call and cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr

val farmCloseTextStatus: @Composable RowScope.() -> Unit = {
    Text(tr("إغلاق"), fontFamily = cairo)
}
