package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * Private to this file, so screens in other files keep their own copy of this label.
 */
private val mushafCloseLabel: @Composable RowScope.() -> Unit = { Text(tr("إغلاق"), fontFamily = cairo) }

private val mushafSurahPickerTitle: @Composable () -> Unit = { Text(tr("📑 اختر السورة"), fontFamily = cairo) }

private val mushafSearchPlaceholder: @Composable () -> Unit = { Text(tr("ابحث باسم السورة أو رقمها"), fontFamily = cairo) }
