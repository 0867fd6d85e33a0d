/*
 * Defines an expression-bodied twin of SearchSurahHint that shows the same Arabic text through tr
 * in the cairo font.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
private fun SearchSurahLabel() = Text(tr("ابحث عن سورة"), fontFamily = cairo)
