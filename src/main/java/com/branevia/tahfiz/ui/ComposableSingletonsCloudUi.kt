/*
 * Three fixed text slots in the cairo font: two take no receiver, and one takes RowScope so it can
 * sit inside a button.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

internal val cloudCountryPickerTitle: @Composable () -> Unit = {
    Text(text = tr("اختر الدولة"), fontFamily = cairo)
}
internal val cloudCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("إغلاق"), fontFamily = cairo)
}
/**
 * With no receiver, it fits any slot typed as a plain () -> Unit.
 */
internal val cloudCodeLabel: @Composable () -> Unit = {
    Text(text = tr("الكود"), fontFamily = cairo)
}
