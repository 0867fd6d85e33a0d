package com.branevia.tahfiz.ui

import androidx.compose.ui.graphics.Color

/** القيمة الافتراضية لـ LocalAccent: اللون الأخضر. */
internal object LocalAccentDefault : () -> Color {
    /**
     * As an object with invoke, it can serve as a () -> Color.
     */
    override fun invoke(): Color = C.green
}
