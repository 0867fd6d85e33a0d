/*
 * Holds a composable lambda that stacks the string from DataPack.status() above a Pill, and a tap
 * on that Pill calls DataPack.redo().
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.DataPack

/**
 * This is a value rather than a function, so callers can pass it straight in as content, and
 * DataPack.status() is called each time it composes.
 */
val diagnosticsContent: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = DataPack.status(), fontSize = 13.sp, fontFamily = cairo)
        // Because clickable is applied through the Pill's modifier, the whole Pill is the tap
        // target.
        Pill(tr("📦 أعد نسخ الأصوات من ملف التطبيق الكامل"), C.cream,
            modifier = Modifier.clickable { DataPack.redo() })
    }
}
