package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.branevia.tahfiz.data.Cloud
import com.branevia.tahfiz.data.Store

/**
 * Country pills (flag + name), the current one first and highlighted.
 * Tapping a pill saves it as the default country (Settings.country),
 * closes the picker and pings the cloud.
 */
@Composable
internal fun FlowRowScope.CountryPills(cur: String, open: MutableState<Boolean>) {
    // Prepending cur and then applying distinct() puts the current country first and exactly once,
    // even when it is not in COUNTRIES.
    val codes = (listOf(cur) + COUNTRIES).distinct()
    for (c in codes) {
        val sel = c == cur
        Pill("${flag(c)} ${countryName(c)}",
            if (sel) LocalAccent.current else C.cream,
            if (sel) Color.White else C.ink,
            Modifier.clickable {
                // The choice is saved before the picker closes and before the cloud ping, so the
                // ping runs after the new default is stored.
                Store.settings { it.copy(country = c) }
                open.value = false
                Cloud.ping()
            }
        )
    }
}
