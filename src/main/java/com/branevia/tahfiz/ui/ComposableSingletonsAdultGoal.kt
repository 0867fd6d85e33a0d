/*
 * Top-level composable lambdas that show fixed, tr-processed text in the cairo font; each is built
 * once and can be passed as a dialog or button slot.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.branevia.tahfiz.core.tr

/**
 * The RowScope receiver matches Material3 button content slots, such as TextButton's.
 */
internal val adultGoalCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("إلغاء"), fontFamily = cairo)
}
internal val adultGoalSurahPickerTitle: @Composable () -> Unit = {
    Text(text = tr("اختر السورة"), fontFamily = cairo)
}
/**
 * This is the only bold label in this file.
 */
internal val adultGoalTitle: @Composable () -> Unit = {
    Text(text = tr("🎯 وِردي اليومي"), fontWeight = FontWeight.Bold, fontFamily = cairo)
}
internal val adultGoalCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("إغلاق"), fontFamily = cairo)
}
internal val adultGoalSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("حفظ"), fontFamily = cairo)
}
