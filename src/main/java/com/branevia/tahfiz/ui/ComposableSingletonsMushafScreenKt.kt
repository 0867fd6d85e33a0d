package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

/**
 * Private to this file, so screens in other files keep their own copy of this label.
 */
private val lambda1731434016: @Composable RowScope.() -> Unit = { Text(tr("إغلاق"), fontFamily = cairo) }

private val lambda425263463: @Composable () -> Unit = { Text(tr("📑 اختر السورة"), fontFamily = cairo) }

private val lambda175338744: @Composable () -> Unit = { Text(tr("ابحث باسم السورة أو رقمها"), fontFamily = cairo) }
