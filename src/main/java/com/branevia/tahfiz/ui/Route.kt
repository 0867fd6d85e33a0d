/*
 * Navigation destinations as one sealed interface, so a `when` over `Route` can be checked for
 * exhaustiveness. Fixed screens are singletons, and screens needing input are data classes that
 * carry a surah number, a from–to range, a profile id or a session result.
 */
package com.branevia.tahfiz.ui

/** All app navigation destinations. */
sealed interface Route {
    data object Home : Route
    data object Profiles : Route
    data object NewProfile : Route
    data class EditProfile(val id: String) : Route
    data object Stats : Route
    data object Garden : Route
    data object Badges : Route
    data object AllSurahs : Route
    data object Album : Route
    data object Heroes : Route
    data class SurahInfo(val surah: Int) : Route
    data class Mushaf(val surah: Int) : Route
    data class Read(val surah: Int) : Route
    data class Learn(val surah: Int, val from: Int, val to: Int) : Route
    /**
     * `review` defaults to false, so omitting it builds a `Recite` route without the review flag.
     */
    data class Recite(
        val surah: Int,
        val from: Int,
        val to: Int,
        val review: Boolean = false,
    ) : Route
    data class Celebrate(val r: SessionResult) : Route
    data object Review : Route
    data object Shop : Route
    data object Settings : Route
    data object Downloads : Route
    data object Diagnostics : Route
    data object Family : Route
}
