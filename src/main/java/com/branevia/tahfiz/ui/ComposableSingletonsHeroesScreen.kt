package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.branevia.tahfiz.core.tr

/**
 * Each val holds one lambda, built once when the object is first used, so every recomposition
 * passes the same instance to its slot.
 */
internal object ComposableSingletonsHeroesScreen {
    val heroesSearchHint: @Composable() () -> Unit = {
        Text(tr("بحث بالاسم أو الكود…"))
    }

    /**
     * The RowScope receiver matches a button's content slot, so changing it breaks the callers.
     */
    val addHeroButtonIcon: @Composable() RowScope.() -> Unit = { IconLabel(Icons.Filled.Add, "إضافة بطل") }

    val addHeroButtonLabel: @Composable() RowScope.() -> Unit = { Text(tr("إضافة بطل")) }

    val heroesTitle: @Composable() () -> Unit = {
        Text(tr("لوحة الأبطال"), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
    }

    val heroesSubtitle: @Composable() () -> Unit = {
        Text(
            tr("عرض ترتيبي ديناميكي، وكل رقم عليه خلفية حقيقية من عروسة Lottie 🎊"),
            textAlign = TextAlign.Center,
            color = C.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
