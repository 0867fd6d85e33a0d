/*
 * Two button-content lambdas that both show tr-processed text in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

/**
 * Bold, unlike the cancel label beside it.
 */
internal val buddySaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("حفظ"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
internal val buddyCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("إلغاء"), fontFamily = cairo)
}
