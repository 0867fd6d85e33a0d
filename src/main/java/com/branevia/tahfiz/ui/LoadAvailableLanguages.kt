package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Languages a translation is available for, loaded off the main thread.
 * Empty until the list has been loaded.
 */
@Composable
internal fun loadAvailableLanguages(ctx: Context): List<I18n.Available> {
    // remember keeps the loaded list across recompositions; until loading finishes, callers get an
    // empty list.
    var avail by remember { mutableStateOf(emptyList<I18n.Available>()) }
    // The Unit key makes this load run once per entry into composition.
    LaunchedEffect(Unit) { avail = withContext(Dispatchers.IO) { I18n.available(ctx) } }
    return avail
}
