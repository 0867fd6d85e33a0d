package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.data.Profile

/**
 * عنوان حقل تسمية الرفيق، بالصيغة التي يختارها الملف الشخصي.
 */
@Composable
internal fun BuddyPickerLabel(p: Profile) = Text(
    p.g(tr("سمِّه باسم تحبه"), tr("سمّيها باسم تحبينه")),
    fontFamily = cairo,
)
