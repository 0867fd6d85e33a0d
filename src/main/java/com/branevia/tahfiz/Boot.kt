package com.branevia.tahfiz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.ui.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Waits for the Quran text (TahfizApp starts loading it on its own thread; Quran.load is
 * synchronized and idempotent, so this call simply joins or skips it), then flips [loaded].
 */
suspend fun loadReady(loaded: MutableState<Boolean>, act: MainActivity) {
    withContext(Dispatchers.IO) { Quran.load(act.applicationContext) }
    loaded.value = true
}

/** The screen of each route. */
@Composable
fun navContent(act: MainActivity, r: Route) {
    when (r) {
        Route.Home -> HomeScreen()
        Route.Profiles -> ProfilesScreen()
        Route.NewProfile -> ProfileEditor(null)
        is Route.EditProfile -> ProfileEditor(r.id)
        Route.Heroes -> HeroesScreen()
        Route.AllSurahs -> AllSurahsScreen()
        is Route.Mushaf -> MushafScreen(r.surah)
        is Route.Read -> ReadScreen(r.surah)
        is Route.Learn -> LearnScreen(r, act.micGranted, act::requestMic)
        is Route.Recite -> ReciteScreen(r, act.micGranted, requestMic = act::requestMic)
        Route.Garden -> GardenScreen()
        Route.Shop -> ShopScreen()
        Route.Badges -> BadgesScreen()
        Route.Album -> AlbumScreen()
        Route.Downloads -> DownloadsScreen()
        Route.Diagnostics -> DiagnosticsScreen()
        is Route.SurahInfo -> SurahInfoScreen(r.surah)
        is Route.Celebrate -> CelebrateScreen(r.r)
        Route.Review -> ReviewScreen()
        Route.Stats -> StatsScreen()
        Route.Settings -> SettingsScreen()
        Route.Family -> FamilyScreen()
        else -> {}
    }
}
