package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.branevia.tahfiz.data.Store

// ---------------------------------------------------------------------------
//  HOME — two flavors
// ---------------------------------------------------------------------------
@Composable
fun HomeScreen() {
    val profile = Store.state.current
    if (profile == null) {
        // With no current profile, navigate to Route.Profiles inside LaunchedEffect so it fires
        // once rather than on every recomposition; the early return draws nothing meanwhile.
        LaunchedEffect(Unit) { Nav.reset(Route.Profiles) }
        return
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Weight 1 gives this box all leftover height, keeping BottomBar pinned at the bottom.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (profile.isChild) KidHome(profile) else AdultHome(profile)
        }
        BottomBar(Route.Home)
    }
}
