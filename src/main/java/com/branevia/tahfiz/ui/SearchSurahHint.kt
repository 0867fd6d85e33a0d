/*
 * Defines a private composable that renders one Arabic search prompt through tr, styled with the
 * cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun SearchSurahHint() {
    Text(tr("ابحث عن سورة"), fontFamily = cairo)
}
